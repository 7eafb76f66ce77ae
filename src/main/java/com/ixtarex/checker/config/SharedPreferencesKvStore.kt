/*
 * Implements KvStore on one private SharedPreferences file: reads pass the caller's default
 * straight through, and put stages every entry in a single editor before committing it.
 */
package com.ixtarex.checker.config

import android.content.Context

/** [KvStore] backed by a single named [android.content.SharedPreferences] file. */
class SharedPreferencesKvStore(context: Context, name: String) : KvStore {

    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getString(key: String, default: String?): String? =
        prefs.getString(key, default)

    override fun getInt(key: String, default: Int): Int =
        prefs.getInt(key, default)

    override fun put(stringEntries: Map<String, String?>, intEntries: Map<String, Int>) {
        // Both maps share one editor, so strings and ints are committed together; putString with a
        // null value removes that key.
        prefs.edit().apply {
            stringEntries.forEach { (k, v) -> putString(k, v) }
            // apply() commits in memory at once and writes to disk asynchronously, so put returns
            // before the file is saved.
            intEntries.forEach { (k, v) -> putInt(k, v) }
        }.apply()
    }
}
