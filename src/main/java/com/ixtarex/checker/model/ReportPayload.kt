/*
 * Serializable report body whose init block throws IllegalArgumentException when the schema
 * version, DNS mode or batch id breaks the v2 rules.
 */
package com.ixtarex.checker.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Report body (schema_version = 2, dual-resolver only). */
@Serializable
data class ReportPayload(
    @SerialName("schema_version") val schemaVersion: Int = SCHEMA_VERSION,
    @SerialName("batch_id") val batchId: String,
    @SerialName("target_domain") val targetDomain: String,
    @SerialName("dns_mode") val dnsMode: String,
    @SerialName("verdict") val verdict: String,
    @SerialName("tests") val tests: Tests,
    @SerialName("device") val device: DeviceInfo,
    @SerialName("client_timestamp") val clientTimestamp: Long,
) {
    companion object {
        const val SCHEMA_VERSION = 2
        const val DNS_MODE_DUAL = "dual"

        /**
         * Exactly ten characters from lowercase letters and digits, leaving out i, l, o, 0 and 1;
         * "k7m2p9q3xz" passes, while "k7m2p9q3x" fails on length.
         */
        val BATCH_ID_REGEX = Regex("^[abcdefghjkmnpqrstuvwxyz23456789]{10}$")
    }

    init {
        require(schemaVersion == SCHEMA_VERSION) { "schemaVersion must be $SCHEMA_VERSION, got $schemaVersion" }
        // Only the dual mode is accepted, so any other dnsMode string fails here.
        require(dnsMode == DNS_MODE_DUAL) { "dnsMode must be \"$DNS_MODE_DUAL\" for v2 payload, got $dnsMode" }
        require(batchId.matches(BATCH_ID_REGEX)) { "batchId must match $BATCH_ID_REGEX, got '$batchId'" }
    }
}
