package com.ixtarex.checker.config

import android.content.Context
import com.ixtarex.checker.BuildConfig
import com.ixtarex.checker.net.HttpClients
import com.ixtarex.checker.ui.WncPrefs
import com.ixtarex.checker.viewmodel.DEFAULT_BATCH_DOMAINS
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request

/** The default domain list: fetched from the report server, kept in the [KvStore]. */
class DefaultsRepository(
    context: Context,
    private val baseUrl: String = BuildConfig.REPORT_BASE_URL,
    private val store: KvStore = SharedPreferencesKvStore(context, WncPrefs.FILE_NAME),
) {
    @Serializable
    private class DefaultsList(val version: Int, val domains: List<String>)

    /** The stored list, or the lines of [DEFAULT_BATCH_DOMAINS] when none is stored. */
    val cached: List<String>
        get() = store.getString(KEY_DOMAINS, null)?.lines()?.filter { it.isNotBlank() }
            ?: DEFAULT_BATCH_DOMAINS.lines()

    /** Fetches the list and stores it with its version; a failure throws and stores nothing. */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        val request = Request.Builder().url("$baseUrl$DEFAULTS_PATH").build()
        val body = HttpClients.base.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("defaults HTTP ${resp.code}")
            resp.body?.string() ?: throw IOException("defaults empty body")
        }
        val list = json.decodeFromString<DefaultsList>(body)
        store.put(mapOf(KEY_DOMAINS to list.domains.joinToString("\n")), mapOf(KEY_VERSION to list.version))
    }

    companion object {
        const val DEFAULTS_PATH = "/v2/defaults"
        private const val KEY_DOMAINS = "default_domains"
        private const val KEY_VERSION = "default_domains_version"
        private val json = Json { ignoreUnknownKeys = true }
    }
}
