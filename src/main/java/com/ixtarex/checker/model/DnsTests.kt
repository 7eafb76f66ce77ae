/*
 * Bundles three DnsQueryResult values into one kotlinx-serializable record.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized keys are system, doh_cloudflare and doh_google.
 */
@Serializable
data class DnsTests(
    val system: DnsQueryResult,
    @SerialName("doh_cloudflare") val dohCloudflare: DnsQueryResult,
    @SerialName("doh_google") val dohGoogle: DnsQueryResult
)
