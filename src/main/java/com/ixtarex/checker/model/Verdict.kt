package com.ixtarex.checker.model

/**
 * Top-level verdict of a diagnosis.
 */
enum class Verdict {
    /**
     * Renaming a constant changes its name and what valueOf accepts.
     */
    OK,

    DNS_BLOCKED,

    IP_BLOCKED,

    TLS_BLOCKED,

    PARTIAL,

    UNKNOWN
}
