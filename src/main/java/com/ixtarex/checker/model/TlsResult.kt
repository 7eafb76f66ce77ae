/*
 * Serializable outcome of a TLS check, with snake_case JSON keys; version, cipher and error may be
 * null, but the certificate chain is a non-null list.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TlsResult(
    val success: Boolean,
    @SerialName("negotiated_version") val negotiatedVersion: String?,
    @SerialName("cipher_suite") val cipherSuite: String?,
    @SerialName("cert_chain") val certChain: List<Cert>,
    val error: String?
)
