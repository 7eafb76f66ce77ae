/*
 * Builds random 10-character identifiers, each character drawn independently with SecureRandom
 * from a 31-symbol alphabet.
 */
package com.ixtarex.checker.core

import java.security.SecureRandom

/**
 * Generates opaque batch identifiers.
 */
object BatchId {
    private const val LENGTH = 10
    private const val CHARS = "abcdefghjkmnpqrstuvwxyz23456789" // no 0/o/1/il
    private val rng = SecureRandom()

    /**
     * nextInt(CHARS.length) returns an index from 0 to 30, so every symbol is equally likely.
     */
    fun generate(): String =
        (1..LENGTH).map { CHARS[rng.nextInt(CHARS.length)] }.joinToString("")
}
