/*
 * Describes one HTTP request as a serializable record of its URL, method, status, byte sizes,
 * timing, protocol and response headers.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Four properties use snake_case keys via SerialName; the header map keeps one value per name.
 */
@Serializable
data class ResourceEntry(
    val url: String,
    val method: String,
    val status: Int,
    @SerialName("request_size_bytes") val requestSizeBytes: Long,
    @SerialName("response_size_bytes") val responseSizeBytes: Long,
    @SerialName("timing_ms") val timingMs: ResourceTiming,
    val protocol: String,
    @SerialName("response_headers") val responseHeaders: Map<String, String>,
)
