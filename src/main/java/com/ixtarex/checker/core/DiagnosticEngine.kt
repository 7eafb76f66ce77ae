package com.ixtarex.checker.core

import android.content.Context
import android.util.Log
import com.ixtarex.checker.model.DnsTests
import com.ixtarex.checker.model.TcpResult
import com.ixtarex.checker.model.Tests
import com.ixtarex.checker.model.TlsResult
import com.ixtarex.checker.model.Verdict
import com.ixtarex.checker.net.DohDns
import com.ixtarex.checker.net.HttpClients
import com.ixtarex.checker.probes.ConnectivityProbe
import com.ixtarex.checker.probes.DnsProbe
import com.ixtarex.checker.probes.TlsProbe
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import okhttp3.Dns

private const val TAG = "DiagnosticEngine"
// DoH endpoint
internal const val CLOUDFLARE_DOH = "https://cloudflare-dns.com/dns-query"
/**
 * Accepts only lowercase letters, digits, dots and hyphens, 1 to 253 characters.
 */
internal val DOMAIN_REGEX = Regex("^[a-z0-9.-]{1,253}$")
// Only system + doh (2 passes)
internal val PASS_ORDER = listOf(DnsMode.SYSTEM, DnsMode.DOH)

/** Diagnoses one domain: DNS, TCP, TLS and a WebView pass per DNS path, then the report. */
class DiagnosticEngine(val context: Context) {

    /** The stages of one domain's diagnosis; the WebView passes run in [webViewContext]. */
    fun run(targetDomain: String, batchId: String, webViewContext: Context = context): Flow<Stage> = flow {
        require(DOMAIN_REGEX.matches(targetDomain)) { "targetDomain: invalid domain '$targetDomain'" }
        Log.i(TAG, "run targetDomain=$targetDomain batchId=$batchId")
        runFlowBody(targetDomain, batchId, webViewContext, this)
    }

    /** The DoH path (Cloudflare's answer, else Google's), else the system path: resolver and IP. */
    internal fun selectDnsPath(dns: DnsTests): Pair<Dns, String?> {
        val doh = listOf(dns.dohCloudflare to CLOUDFLARE_DOH, dns.dohGoogle to DnsProbe.GOOGLE_DOH)
            .firstOrNull { (result, _) -> result.success && result.answers.isNotEmpty() }
            ?: return Dns.SYSTEM to dns.system.answers.firstOrNull()
        return DohDns(HttpClients.dohClient(), doh.second) to doh.first.answers.first()
    }

    internal suspend fun probeTcp(ip: String?): TcpResult = ConnectivityProbe().run(ip)

    internal suspend fun probeTls(domain: String, dns: Dns): TlsResult = TlsProbe().run(domain, dns)

    /**
     * The first rule that holds. A pass counts as loaded only without a main-frame error: a fetch
     * that failed still reaches the WebView, as the collector's synthetic 503, and finishes loading.
     */
    internal fun decideVerdict(tests: Tests): Verdict {
        val system = tests.webview.system.let { it.loaded && it.receivedErrors.isEmpty() }
        val doh = tests.webview.doh.let { it.loaded && it.receivedErrors.isEmpty() }
        val dohAnswered = tests.dns.dohCloudflare.success || tests.dns.dohGoogle.success
        return when {
            system && doh -> Verdict.OK
            (doh && !system) || (!tests.dns.system.success && dohAnswered) -> Verdict.DNS_BLOCKED
            tests.tcp.targetIp != null && !tests.tcp.success -> Verdict.IP_BLOCKED
            tests.tcp.success && !tests.tls.success -> Verdict.TLS_BLOCKED
            system || doh -> Verdict.PARTIAL
            else -> Verdict.UNKNOWN
        }
    }
}
