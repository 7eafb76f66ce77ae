package com.ixtarex.checker.core

import com.ixtarex.checker.model.DnsTests
import com.ixtarex.checker.model.TcpResult
import com.ixtarex.checker.model.TlsResult
import com.ixtarex.checker.model.WebViewResult

/**
 * Aggregated results of the DNS, TCP, TLS and WebView checks.
 */
data class DiagnosticResult(
    val dnsTests: DnsTests,
    val tcpResult: TcpResult,
    val tlsResult: TlsResult,
    val webViewResult: WebViewResult
)
