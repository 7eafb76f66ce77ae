package com.ixtarex.checker

/**
 * Build settings, as the BuildConfig an Android build would generate. The report server is the
 * stand-in on this machine (stubs/); the system properties let a run point elsewhere.
 */
object BuildConfig {
    val REPORT_BASE_URL: String = System.getProperty("checker.report_url") ?: "http://127.0.0.1:8787"
    val HMAC_SECRET: String = System.getProperty("checker.hmac_secret") ?: "local-report-secret"
}
