/*
 * Carries device, app and network details as one record for kotlinx serialization.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Camel-case fields map to snake_case JSON keys, while model and language keep their own names.
 */
@Serializable
data class DeviceInfo(
    val model: String,
    @SerialName("android_version")
    val androidVersion: String,
    @SerialName("api_level")
    val apiLevel: Int,
    @SerialName("app_version")
    val appVersion: String,
    @SerialName("network_type")
    val networkType: String,
    val language: String,
)
