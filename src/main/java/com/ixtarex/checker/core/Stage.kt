/*
 * Defines the closed set of progress events a check run reports, each variant carrying the result
 * of one step, so a `when` over Stage can be exhaustive without an else branch.
 */
package com.ixtarex.checker.core

import com.ixtarex.checker.model.DnsTests
import com.ixtarex.checker.model.ReportPayload
import com.ixtarex.checker.model.TcpResult
import com.ixtarex.checker.model.TlsResult
import com.ixtarex.checker.model.WebViewResult

// Engine 各阶段事件。
sealed class Stage {
    data object Started : Stage()
    data class DnsCompleted(val dnsTests: DnsTests) : Stage()
    data class ConnectivityCompleted(
        val tcpResult: TcpResult,
        val tlsResult: TlsResult,
    ) : Stage()
    data class WebViewCompleted(val webViewResult: WebViewResult) : Stage()
    data class WebViewPassStarted(val pass: String) : Stage()
    /**
     * Shares the pass label with WebViewPassStarted, so a listener can match a completion to its
     * start by that string.
     */
    data class WebViewPassCompleted(val pass: String, val result: WebViewResult) : Stage()
    data class IsolationExecuted(val boundary: String) : Stage()
    data class Finished(val payload: ReportPayload) : Stage()
}
