package com.ixtarex.checker.probes

import com.ixtarex.checker.model.Cert
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.X509Certificate

/**
 * Map a certificate into the [Cert] model. Only X.509 certificates are
 * supported; anything else fails. SAN entries whose value is not a string
 * are dropped.
 */
internal fun Certificate.toCertModel(): Cert {
    val certificate = this as? X509Certificate ?: error("non-x509 cert in chain")
    val sans: List<String> = certificate.subjectAlternativeNames
        ?.mapNotNull { (it.getOrNull(1) as? String) }
        ?: emptyList()
    val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(certificate.encoded)
        .joinToString(":") { "%02x".format(it) }
    return Cert(
        subject = certificate.subjectX500Principal.name,
        issuer = certificate.issuerX500Principal.name,
        sans = sans,
        notBefore = certificate.notBefore.time,
        notAfter = certificate.notAfter.time,
        fingerprintSha256 = fingerprint,
    )
}
