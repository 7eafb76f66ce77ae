package com.ixtarex.checker.model

/**
 * Верхнеуровневый вердикт диагностики.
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
