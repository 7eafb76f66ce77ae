/*
 * Bundles DNS, TCP, TLS and dual WebView check results into one serializable record.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.Serializable

@Serializable
data class Tests(
    val dns: DnsTests,
    val tcp: TcpResult,
    val tls: TlsResult,
    val webview: WebViewDualResult
)
