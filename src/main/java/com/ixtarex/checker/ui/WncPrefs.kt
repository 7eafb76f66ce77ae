package com.ixtarex.checker.ui

/**
 * Preference file name and keys.
 */
object WncPrefs {
    /**
     * Changing this name leaves values saved under the old name unread.
     */
    const val FILE_NAME = "wnc_prefs"
    const val KEY_LAST_UPLOADED_URL = "last_uploaded_url"
}
