/*
 * Deserialization target for an upload reply, mapping the JSON created_at key onto createdAt.
 */
package com.ixtarex.checker.upload

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val id: String,
    val url: String,
    @SerialName("created_at") val createdAt: Long
)
