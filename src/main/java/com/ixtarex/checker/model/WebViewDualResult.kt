package com.ixtarex.checker.model

import kotlinx.serialization.Serializable

/**
 * Both fields are non-null, so each DNS path needs its own result.
 */
@Serializable
data class WebViewDualResult(
    val system: WebViewResult,  // 系统 DNS 结果
    val doh: WebViewResult      // DoH DNS 结果
)
