/*
 * Holds a certificate's identity, validity window and SHA-256 fingerprint as a serializable record
 * whose JSON keys use snake_case through SerialName.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Cert(
    val subject: String,
    val issuer: String,
    val sans: List<String>,
    @SerialName("not_before") val notBefore: Long,
    @SerialName("not_after") val notAfter: Long,
    @SerialName("fingerprint_sha256") val fingerprintSha256: String,
)
