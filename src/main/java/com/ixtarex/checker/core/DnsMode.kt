package com.ixtarex.checker.core

/** Supported connection modes for the diagnostic probe sequence. */
enum class DnsMode(val wireValue: String) {
    /**
     * wireValue is independent of the constant name, so renaming a constant keeps the string.
     */
    SYSTEM("system"),
    DOH("doh"),
}
