// Settings of the stand-ins (ports, files), as system properties with defaults; part of stubs/.
package com.ixtarex.checker.stubs

import java.io.File

object Settings {
    fun string(key: String, default: String): String = System.getProperty(key) ?: default
    fun int(key: String, default: Int): Int = System.getProperty(key)?.toInt() ?: default

    /** "ip name" lines, as in a hosts file; # starts a comment. */
    fun hostsTable(path: String): Map<String, String> =
        File(path).readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
            .map { it.split(Regex("\\s+")) }.filter { it.size >= 2 }
            .flatMap { parts -> parts.drop(1).map { it.lowercase() to parts[0] } }.toMap()
}
