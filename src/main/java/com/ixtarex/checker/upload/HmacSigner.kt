/*
 * Signs a timestamp and target domain pair with a shared secret using HMAC-SHA256, yielding a hex
 * string.
 */
package com.ixtarex.checker.upload

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class HmacSigner(private val secret: String) {
    // Returns the lowercase hex HMAC-SHA256 of "timestamp:targetDomain".
    fun sign(timestamp: String, targetDomain: String): String {
        check(secret.isNotEmpty()) { "HMAC_SECRET is empty" }
        val payload = "$timestamp:$targetDomain"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        val digest = mac.doFinal(payload.toByteArray())
        // Each digest byte becomes two hex digits, so the 32-byte SHA-256 MAC yields 64
        // characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
