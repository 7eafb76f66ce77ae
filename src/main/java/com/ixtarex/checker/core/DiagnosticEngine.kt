package com.ixtarex.checker.core

private const val TAG = "DiagnosticEngine"
// DoH endpoint
private const val CLOUDFLARE_DOH = "https://cloudflare-dns.com/dns-query"
/**
 * Accepts only lowercase letters, digits, dots and hyphens, 1 to 253 characters.
 */
internal val DOMAIN_REGEX = Regex("^[a-z0-9.-]{1,253}$")
// Only system + doh (2 passes)
private val PASS_ORDER = listOf(DnsMode.SYSTEM, DnsMode.DOH)
