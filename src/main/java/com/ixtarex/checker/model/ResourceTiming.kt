/*
 * Serializable record of six Long timing values, one per named phase plus total.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.Serializable

@Serializable
data class ResourceTiming(
    val dns: Long,
    val tcp: Long,
    val tls: Long,
    val ttfb: Long,
    val download: Long,
    val total: Long
)
