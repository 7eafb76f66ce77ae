/*
 * Drives one diagnostic run for a domain as an extension of DiagnosticEngine, sending Stage events
 * into a flow collector as each phase ends. The DNS probe results decide which resolver and IP the
 * TCP and TLS probes use, and those two probes run concurrently. A WebView then loads the site
 * once per PASS_ORDER entry, using either the system resolver or a DoH resolver. All results are
 * gathered into Tests, judged by decideVerdict, and wrapped in a ReportPayload emitted as the last
 * stage.
 */
package com.ixtarex.checker.core

import android.content.Context
import android.util.Log

import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.model.Tests
import com.ixtarex.checker.model.WebViewDualResult
import com.ixtarex.checker.model.WebViewResult
import com.ixtarex.checker.net.DohDns
import com.ixtarex.checker.net.HttpClients
import com.ixtarex.checker.probes.DnsProbe
import com.ixtarex.checker.probes.WebViewProbe

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import okhttp3.Dns

/** Runs the diagnostic stages in order and emits a [Stage] after each one. */
internal suspend fun DiagnosticEngine.runFlowBody(
    targetDomain: String,
    batchId: String,
    webViewContext: Context,
    collector: FlowCollector<Stage>,
) {
    // A blank domain throws IllegalArgumentException before Started is emitted, so collectors see
    // no stages at all.
    require(targetDomain.isNotBlank()) { "targetDomain: must not be blank" }
    // This single timestamp is the baseline for every elapsed_ms log value and also becomes the
    // payload's clientTimestamp.
    val startedAt = System.currentTimeMillis()

    collector.emit(Stage.Started)
    Log.i(
        "DiagnosticEngine",
        "stage=started targetDomain=$targetDomain dnsMode=${ReportPayload.DNS_MODE_DUAL} elapsed_ms=0",
    )

    // System resolver and both DoH resolvers
    val dohTests = DnsProbe(HttpClients.dohClient()).run(targetDomain)
    val dnsElapsedMs = System.currentTimeMillis() - startedAt
    collector.emit(Stage.DnsCompleted(dohTests))
    Log.i(
        "DiagnosticEngine",
        "stage=dns_completed targetDomain=$targetDomain dnsMode=${ReportPayload.DNS_MODE_DUAL} " +
            "elapsed_ms=$dnsElapsedMs",
    )

    // The chosen IP feeds TCP and the chosen DNS feeds TLS; each WebView pass has its own DNS.
    val (chosenDns, chosenIp) = selectDnsPath(dohTests)

    // TCP and TLS in parallel (structured concurrency)
    val (tcp, tls) =
        coroutineScope {
            // coroutineScope returns only after both probes finish; if either throws, the other is
            // cancelled and the exception propagates.
            val tcpDeferred = async { probeTcp(chosenIp) }
            val tlsDeferred = async { probeTls(targetDomain, chosenDns) }
            tcpDeferred.await() to tlsDeferred.await()
        }
    val connectivityElapsedMs = System.currentTimeMillis() - startedAt
    collector.emit(Stage.ConnectivityCompleted(tcp, tls))
    Log.i(
        "DiagnosticEngine",
        "stage=connectivity_completed targetDomain=$targetDomain " +
            "dnsMode=${ReportPayload.DNS_MODE_DUAL} elapsed_ms=$connectivityElapsedMs",
    )

    // WebView load, one pass per DNS path; each fresh probe resets the WebView state first.
    val passes = mutableMapOf<DnsMode, WebViewResult>()
    // From the second pass on, an isolation label is emitted first, built as previous wireValue,
    // "->", current wireValue.
    PASS_ORDER.forEachIndexed { i, pass ->
        if (i > 0) collector.emit(Stage.IsolationExecuted("${PASS_ORDER[i - 1].wireValue}->${pass.wireValue}"))
        collector.emit(Stage.WebViewPassStarted(pass.wireValue))
        // Any pass other than SYSTEM resolves through DohDns with CLOUDFLARE_DOH.
        val dns = if (pass == DnsMode.SYSTEM) Dns.SYSTEM else DohDns(HttpClients.dohClient(), CLOUDFLARE_DOH)
        val result = WebViewProbe(webViewContext).run("https://$targetDomain/", dns)
        passes[pass] = result
        collector.emit(Stage.WebViewPassCompleted(pass.wireValue, result))
    }
    // getValue throws if PASS_ORDER did not include both SYSTEM and DOH.
    val webView = WebViewDualResult(system = passes.getValue(DnsMode.SYSTEM), doh = passes.getValue(DnsMode.DOH))
    val webViewElapsedMs = System.currentTimeMillis() - startedAt
    // Only the system pass result goes into this stage; the DoH result reaches collectors through
    // its WebViewPassCompleted event and the final payload.
    collector.emit(Stage.WebViewCompleted(webView.system))
    Log.i(
        "DiagnosticEngine",
        "stage=webview_completed targetDomain=$targetDomain dnsMode=${ReportPayload.DNS_MODE_DUAL} " +
            "elapsed_ms=$webViewElapsedMs",
    )

    val tests = Tests(dns = dohTests, tcp = tcp, tls = tls, webview = webView)
    val verdict = decideVerdict(tests)
    val payload =
        ReportPayload(
            batchId = batchId,
            targetDomain = targetDomain,
            dnsMode = ReportPayload.DNS_MODE_DUAL,
            verdict = verdict.name.lowercase(),
            tests = tests,
            device = DeviceContext.snapshot(context),
            clientTimestamp = startedAt,
        )

    // Finished carries the full payload and is always the last stage emitted.
    collector.emit(Stage.Finished(payload))
    Log.i(
        "DiagnosticEngine",
        "stage=finished targetDomain=$targetDomain dnsMode=${ReportPayload.DNS_MODE_DUAL} " +
            "verdict=${verdict.name.lowercase()} elapsed_ms=${System.currentTimeMillis() - startedAt}",
    )
}
