package com.ixtarex.checker.config

/**
 * Minimal key/value store abstraction.
 *
 * Real callers get a [SharedPreferencesKvStore], a wrapper around the
 * actual `SharedPreferences` API.
 */
interface KvStore {
    /**
     * Returns [default] when the key is absent; [default] may be null.
     */
    fun getString(key: String, default: String?): String?
    fun getInt(key: String, default: Int): Int

    /** Apply all [stringEntries] and [intEntries] in one transaction. */
    fun put(stringEntries: Map<String, String?>, intEntries: Map<String, Int>)
}
