/*
 * Checks DefaultsRepository against a MockWebServer that answers one good list and then a 503. The
 * KvStore records every put before passing it on to SharedPreferences.
 */
package com.ixtarex.checker.config

import androidx.test.core.app.ApplicationProvider
import com.ixtarex.checker.viewmodel.DEFAULT_BATCH_DOMAINS
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultsRepositoryTest {
    @Test
    fun cachedIsTheBuiltInListUntilARefreshStoresTheServersAndAFailureKeepsIt() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"version":7,"domains":["a.test","b.test"]}"""))
        server.enqueue(MockResponse().setResponseCode(503))
        val puts = mutableListOf<Pair<Map<String, String?>, Map<String, Int>>>()
        val prefs = SharedPreferencesKvStore(ApplicationProvider.getApplicationContext(), "defaults_test")
        // Delegates everything to prefs except put, which is logged so the test can count writes.
        val store = object : KvStore by prefs {
            override fun put(stringEntries: Map<String, String?>, intEntries: Map<String, Int>) {
                puts += stringEntries to intEntries
                prefs.put(stringEntries, intEntries)
            }
        }
        // The trailing slash is trimmed so that the base URL plus DEFAULTS_PATH has a single
        // slash.
        val repository = DefaultsRepository(ApplicationProvider.getApplicationContext(), server.url("").toString().trimEnd('/'), store)
        // The test preferences file starts empty, so cached falls back to the built-in list.
        assertEquals(DEFAULT_BATCH_DOMAINS.lines(), repository.cached)

        runBlocking { repository.refresh() }
        assertEquals(listOf("a.test", "b.test"), repository.cached)
        assertEquals(1, puts.size)
        // The version from the reply, 7, goes into the int map next to the domains.
        assertEquals(7, puts[0].second.values.single())

        // The 503 makes refresh throw, and the list stored by the first refresh stays.
        assertTrue(runCatching { runBlocking { repository.refresh() } }.isFailure)
        assertEquals(listOf("a.test", "b.test"), repository.cached)
        // takeRequest returns the first recorded request, which is the successful fetch.
        assertEquals(DefaultsRepository.DEFAULTS_PATH, server.takeRequest().path)
        server.shutdown()
    }
}
