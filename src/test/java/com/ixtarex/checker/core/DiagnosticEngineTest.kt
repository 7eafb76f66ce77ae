package com.ixtarex.checker.core

import androidx.test.core.app.ApplicationProvider
import com.ixtarex.checker.model.DnsQueryResult
import com.ixtarex.checker.model.DnsTests
import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.model.TcpResult
import com.ixtarex.checker.model.Tests
import com.ixtarex.checker.model.TlsResult
import com.ixtarex.checker.model.Verdict
import com.ixtarex.checker.model.WebViewDualResult
import com.ixtarex.checker.model.WebViewError
import com.ixtarex.checker.model.WebViewResult
import com.ixtarex.checker.onWorker
import kotlinx.coroutines.flow.toList
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagnosticEngineTest {
    private val engine = DiagnosticEngine(ApplicationProvider.getApplicationContext())

    /**
     * A fixed ten-character batch id, checked later in the JSON.
     */
    private fun diagnose(domain: String): List<Stage> = onWorker { engine.run(domain, "abcdefghjk").toList() }

    private fun verdictOf(domain: String) = (diagnose(domain).last() as Stage.Finished).payload.verdict

    @Test
    fun servedDomainGoesThroughEveryStageToOkAndAV2Report() {
        val stages = diagnose("site.example")
        // The system WebView pass comes before IsolationExecuted and the DoH pass comes after it.
        // WebViewCompleted and Finished close the flow.
        assertEquals(
            listOf(
                "Started", "DnsCompleted", "ConnectivityCompleted", "WebViewPassStarted:system",
                "WebViewPassCompleted:system", "IsolationExecuted", "WebViewPassStarted:doh",
                "WebViewPassCompleted:doh", "WebViewCompleted", "Finished",
            ),
            stages.map {
                // The pass name is appended to the two per-pass stages so the order of system and
                // doh shows in the list.
                it::class.simpleName + when (it) {
                    is Stage.WebViewPassStarted -> ":" + it.pass
                    is Stage.WebViewPassCompleted -> ":" + it.pass
                    else -> ""
                }
            },
        )
        val payload = (stages.last() as Stage.Finished).payload
        assertEquals("ok", payload.verdict)
        assertTrue(payload.tests.tcp.success)
        assertNotNull(payload.tests.tcp.rttMs)
        assertNotNull(payload.tests.tls.negotiatedVersion)
        assertNotNull(payload.tests.tls.cipherSuite)
        // A SHA-256 fingerprint written as 32 lowercase hex pairs joined by colons.
        assertTrue(payload.tests.tls.certChain.first().fingerprintSha256.matches(Regex("([0-9a-f]{2}:){31}[0-9a-f]{2}")))
        assertEquals("site.example", payload.tests.webview.doh.title)
        assertEquals("https://site.example/", payload.tests.webview.system.finalUrl)
        assertTrue(payload.tests.webview.system.bodyTextLength > 0)
        assertNotNull(payload.tests.webview.system.screenshotBase64)
        // Index 8 is WebViewCompleted in the expected list. Its result must equal the system pass
        // result.
        assertEquals(payload.tests.webview.system, (stages[8] as Stage.WebViewCompleted).webViewResult)
        // encodeDefaults makes defaulted fields such as schema_version appear. The keys are
        // checked in their snake_case JSON names.
        val json = Json { encodeDefaults = true }.encodeToString(ReportPayload.serializer(), payload)
        for (key in listOf("\"schema_version\":2", "\"batch_id\":\"abcdefghjk\"", "\"dns_mode\":\"dual\"", "\"doh_cloudflare\"", "\"rtt_ms\"", "\"fingerprint_sha256\"", "\"body_text_length\"", "\"api_level\"")) {
            assertTrue(key, json.contains(key))
        }
    }

    @Test
    fun nameOnlyDohAnswersIsDnsBlockedAndClosedAddressIsIpBlocked() {
        assertEquals("dns_blocked", verdictOf("blocked.example"))
        assertEquals("ip_blocked", verdictOf("closed.example"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun invalidDomainIsRefused() {
        // The IllegalArgumentException reaches the test because onWorker rethrows the worker's
        // cause.
        diagnose("Not A Domain")
    }

    /**
     * A minimal page result in which only the loaded flag and an optional 503 http_error entry
     * vary.
     */
    private fun page(loaded: Boolean, error: Boolean = false) = WebViewResult(
        loaded, null, 0, emptyList(), if (error) listOf(WebViewError(503, "http_error", null)) else emptyList(), null, 0, null,
    )

    private fun dns(ok: Boolean) = DnsQueryResult(ok, if (ok) "NOERROR" else "NXDOMAIN", emptyList(), 0)

    /**
     * By default the DNS, TCP and TLS results succeed but neither page loaded. Each case changes
     * only the arguments it names, and the single doh flag sets both DoH results.
     */
    private fun verdict(
        systemDns: Boolean = true, doh: Boolean = true, ip: String? = "127.0.0.1", tcp: Boolean = true,
        tls: Boolean = true, systemPage: WebViewResult = page(false), dohPage: WebViewResult = page(false),
    ): Verdict = engine.decideVerdict(
        Tests(
            DnsTests(dns(systemDns), dns(doh), dns(doh)),
            TcpResult(ip, 443, tcp, null, null),
            TlsResult(tls, null, null, emptyList(), null),
            WebViewDualResult(systemPage, dohPage),
        ),
    )

    @Test
    fun verdictRulesTakeTheFirstThatHolds() {
        assertEquals(Verdict.OK, verdict(systemPage = page(true), dohPage = page(true)))
        // Only the DoH page loaded.
        assertEquals(Verdict.DNS_BLOCKED, verdict(dohPage = page(true)))
        // System DNS and TCP fail while DoH succeeds, and no page loads.
        assertEquals(Verdict.DNS_BLOCKED, verdict(systemDns = false, tcp = false))
        // A system page that loaded with an HTTP error, next to a loaded DoH page, gives the same
        // verdict as the case where only the DoH page loaded.
        assertEquals(Verdict.DNS_BLOCKED, verdict(systemPage = page(true, error = true), dohPage = page(true)))
        // TCP fails while the system page loaded.
        assertEquals(Verdict.IP_BLOCKED, verdict(tcp = false, systemPage = page(true)))
        assertEquals(Verdict.TLS_BLOCKED, verdict(tls = false))
        assertEquals(Verdict.PARTIAL, verdict(systemPage = page(true)))
        // Nothing succeeds and there is no address.
        assertEquals(Verdict.UNKNOWN, verdict(systemDns = false, doh = false, ip = null, tcp = false, tls = false))
    }
}
