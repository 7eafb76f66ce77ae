package com.ixtarex.checker.core

import android.content.Context
import android.content.res.Configuration
import com.ixtarex.checker.config.KvStore
import com.ixtarex.checker.config.SharedPreferencesKvStore
import java.util.Locale

/**
 * Manages the app's in-process language override. The choice is persisted in
 * SharedPreferences and applied to a Configuration tagged with the selected
 * locale, independent of the device's system locale.
 */
object LocaleHelper {
    private const val PREFS_NAME = "wnc_prefs"
    private const val KEY_LOCALE_TAG = "user_locale_tag"

    const val LANG_EN = "en"
    const val LANG_PT = "pt-BR"
    const val DEFAULT_LANG = LANG_EN

    /**
     * Membership is an exact string match, so "pt-br" or "pt" are not supported.
     */
    val SUPPORTED = setOf(LANG_EN, LANG_PT)

    /** Apply the stored locale to a new base Context. */
    fun applyStoredLocale(base: Context): Context =
        applyLocale(base, currentTag(SharedPreferencesKvStore(base, PREFS_NAME)))

    /** Apply [tag] to a base Context and return the patched context. */
    fun applyLocale(base: Context, tag: String): Context {
        // Unsupported tags become English before parsing, so "fr" yields English.
        val locale = Locale.forLanguageTag(tag.let { if (it in SUPPORTED) it else LANG_EN })
        // Changes the process-wide default, so every Locale.getDefault() caller sees the chosen
        // language.
        Locale.setDefault(locale)
        val cfg = base.resources.configuration
        // Patches a copy, leaving the base context's configuration unchanged.
        val patched = Configuration(cfg).apply { setLocale(locale) }
        return base.createConfigurationContext(patched)
    }

    fun saveLocale(context: Context, tag: String) {
        saveLocale(SharedPreferencesKvStore(context, PREFS_NAME), tag)
    }

    fun saveLocale(store: KvStore, tag: String) {
        // Normalizing first means an unsupported tag is stored as DEFAULT_LANG.
        store.put(mapOf(KEY_LOCALE_TAG to tag.normalize()), emptyMap())
    }

    fun currentTag(context: Context): String =
        currentTag(SharedPreferencesKvStore(context, PREFS_NAME))

    /**
     * A missing key and an unsupported stored value both return DEFAULT_LANG.
     */
    fun currentTag(store: KvStore): String =
        store.getString(KEY_LOCALE_TAG, null)?.normalize() ?: DEFAULT_LANG

    private fun String.normalize(): String =
        if (this in SUPPORTED) this else DEFAULT_LANG
}
