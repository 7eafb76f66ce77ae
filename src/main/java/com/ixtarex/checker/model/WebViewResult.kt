/*
 * Serializable record of one page load's outcome: success flag, final URL, timing, resources,
 * errors, title, body length and optional screenshot.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebViewResult(
    val loaded: Boolean,
    @SerialName("final_url")
    val finalUrl: String?,
    @SerialName("load_time_ms")
    val loadTimeMs: Long,
    val resources: List<ResourceEntry>,
    @SerialName("received_errors")
    val receivedErrors: List<WebViewError>,
    val title: String?,
    @SerialName("body_text_length")
    val bodyTextLength: Int,
    @SerialName("screenshot_base64")
    val screenshotBase64: String?
)
