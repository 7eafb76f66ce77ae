package com.ixtarex.checker.core

import android.content.Context
import android.util.Log

import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.model.Tests
import com.ixtarex.checker.net.HttpClients
import com.ixtarex.checker.probes.DnsProbe
import com.ixtarex.checker.probes.WebViewProbe

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector

/** Runs the diagnostic stages in order and emits a [Stage] after each one. */
internal suspend fun DiagnosticEngine.runFlowBody(
    targetDomain: String,
    mode: DnsMode,
    webViewContext: Context,
    collector: FlowCollector<Stage>,
) {
    require(targetDomain.isNotBlank()) { "targetDomain: must not be blank" }
    val startedAt = System.currentTimeMillis()

    collector.emit(Stage.Started)
    Log.i(
        "DiagnosticEngine",
        "stage=started targetDomain=$targetDomain dnsMode=${mode.wireValue} elapsed_ms=0",
    )

    // DoH lookup
    val dohTests = DnsProbe(HttpClients.dohClient()).run(targetDomain)
    val dnsElapsedMs = System.currentTimeMillis() - startedAt
    collector.emit(Stage.DnsCompleted(dohTests))
    Log.i(
        "DiagnosticEngine",
        "stage=dns_completed targetDomain=$targetDomain dnsMode=${mode.wireValue} " +
            "elapsed_ms=$dnsElapsedMs",
    )

    // The chosen IP feeds only TCP, and the chosen DNS feeds TLS and WebView.
    val (chosenDns, chosenIp) = selectDnsPath(dohTests, mode)

    // TCP and TLS in parallel (structured concurrency)
    val (tcp, tls) =
        coroutineScope {
            val tcpDeferred = async { probeTcp(chosenIp) }
            val tlsDeferred = async { probeTls(targetDomain, chosenDns) }
            // Both probes are already running; awaiting in order only fixes the pair's order. If
            // either throws, coroutineScope cancels the other and rethrows, so
            // ConnectivityCompleted is not emitted.
            tcpDeferred.await() to tlsDeferred.await()
        }
    val connectivityElapsedMs = System.currentTimeMillis() - startedAt
    collector.emit(Stage.ConnectivityCompleted(tcp, tls))
    Log.i(
        "DiagnosticEngine",
        "stage=connectivity_completed targetDomain=$targetDomain " +
            "dnsMode=${mode.wireValue} elapsed_ms=$connectivityElapsedMs",
    )

    // WebView load
    val webView = WebViewProbe(webViewContext).run("https://$targetDomain/", chosenDns)
    val webViewElapsedMs = System.currentTimeMillis() - startedAt
    collector.emit(Stage.WebViewCompleted(webView))
    Log.i(
        "DiagnosticEngine",
        "stage=webview_completed targetDomain=$targetDomain dnsMode=${mode.wireValue} " +
            "elapsed_ms=$webViewElapsedMs",
    )

    val tests = Tests(dns = dohTests, tcp = tcp, tls = tls, webView = webView)
    val verdict = decideVerdict(tests, mode)
    val payload =
        ReportPayload(
            contractVersion = 1,
            targetDomain = targetDomain,
            dnsMode = mode.wireValue,
            verdict = verdict.name.lowercase(),
            tests = tests,
            deviceContext = DeviceContext.snapshot(context),
            testedAtEpochMs = startedAt,
        )

    collector.emit(Stage.Finished(payload))
    Log.i(
        "DiagnosticEngine",
        "stage=finished targetDomain=$targetDomain dnsMode=${mode.wireValue} " +
            "verdict=${verdict.name.lowercase()} elapsed_ms=${System.currentTimeMillis() - startedAt}",
    )
}
