/*
 * Records one DNS query's outcome, rcode, answers and elapsed time in milliseconds, for kotlinx
 * serialization.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * configuredServers defaults to null, so input lacking configured_servers still decodes.
 */
@Serializable
data class DnsQueryResult(
    val success: Boolean,
    val rcode: String,
    val answers: List<String>,
    @SerialName("elapsed_ms")
    val elapsedMs: Long,
    @SerialName("configured_servers")
    val configuredServers: List<String>? = null,
)
