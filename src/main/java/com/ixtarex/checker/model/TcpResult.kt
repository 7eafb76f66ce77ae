/*
 * Serializable TCP connection result whose targetIp, rttMs and error may be null; two fields use
 * snake_case serialized names.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TcpResult(
    @SerialName("target_ip") val targetIp: String?,
    val port: Int,
    val success: Boolean,
    @SerialName("rtt_ms") val rttMs: Long?,
    val error: String?
)
