/*
 * Holds one WebView load error; serialization writes errorCode under key "code", and url may be
 * null.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebViewError(
    @SerialName("code") val errorCode: Int,
    val description: String,
    val url: String?
)
