/*
 * Checks that LocaleHelper stores a language choice and returns a context whose strings follow it.
 * It also checks that a stored tag it does not support reads back as English.
 */
package com.ixtarex.checker.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ixtarex.checker.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleHelperTest {
    @Test
    fun storedTagIsAppliedAndAnUnsupportedOneGivesEnglish() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        LocaleHelper.saveLocale(context, LocaleHelper.LANG_PT)
        assertEquals("Iniciar", LocaleHelper.applyStoredLocale(context).getString(R.string.home_target_start))
        // Writes straight to the file and key that LocaleHelper reads in this test. commit makes
        // the write visible before the next read.
        context.getSharedPreferences("wnc_prefs", Context.MODE_PRIVATE).edit().putString("user_locale_tag", "fr").commit()
        assertEquals(LocaleHelper.LANG_EN, LocaleHelper.currentTag(context))
        assertEquals("Start", LocaleHelper.applyStoredLocale(context).getString(R.string.home_target_start))
    }
}
