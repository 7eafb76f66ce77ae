package com.ixtarex.checker

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ixtarex.checker.viewmodel.DEFAULT_BATCH_DOMAINS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The domain input is the one node expected to accept text. An action on onNode fails if more
     * than one node matches.
     */
    private val field get() = rule.onNode(hasSetTextAction())

    /**
     * True when any node shows the text. It is used as a polling condition, where an assertion
     * would throw.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun homeShowsStartThenPortugueseAfterThePtBrChip() {
        rule.onNodeWithText("Version 1.0.20").assertExists()
        // Start stays disabled while the field is empty.
        rule.onNodeWithText("Start").assertIsNotEnabled()
        rule.onNodeWithText("PT-BR").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Iniciar").assertIsNotEnabled()
        rule.onNodeWithText("Versão 1.0.20").assertExists()
    }

    @Test
    fun invalidLineShowsTheErrorAndStartsNothing() {
        // One valid line and one invalid line: the whole list is rejected.
        field.performTextInput("site.example\nNot A Domain")
        rule.onNodeWithText("Start").performClick()
        rule.onNodeWithText("Enter valid domains", substring = true).assertExists()
        // Start still being present shows the app stayed on the home screen.
        rule.onNodeWithText("Start").assertExists()
    }

    @Test
    fun fifthClearListTapFillsTheDefaultsAndUnlocksFillAndClear() {
        field.performTextInput("site.example")
        // Four taps only clear the field, so it stays empty and Start stays disabled.
        repeat(4) { rule.onNodeWithText("Clear list").performClick() }
        rule.onNodeWithText("Start").assertIsNotEnabled()
        rule.onNodeWithText("Clear list").performClick()
        // The fifth tap fills the field with the built-in list, checked here by its first line.
        rule.onNodeWithText(DEFAULT_BATCH_DOMAINS.lines().first(), substring = true).assertExists()
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Start").assertIsNotEnabled()
        // Fill default is tapped only after the unlock. It fills from the repository's cached
        // list, so that list's last line is checked.
        rule.onNodeWithText("Fill default").performClick()
        val cached = App.instance.defaultsRepository.cached
        rule.onNodeWithText(cached.last(), substring = true).assertExists()
    }

    @Test
    fun batchRunsToTheDoneScreenWhoseCardsCopyAndOpenTheirReports() {
        startStandIns()
        // The padding and the blank line must be dropped, leaving two domains.
        field.performTextInput(" site.example \n\nblocked.example")
        rule.onNodeWithText("Start").performClick()
        rule.onNodeWithText("Checking…").assertExists()
        rule.onNodeWithText("DNS lookup").assertExists()
        rule.onNodeWithText("Report upload").assertExists()
        // Back during a run reaches the BackHandler: a toast appears and the running screen stays.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        assertEquals("A check is running. Please wait until it finishes.", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText("Checking…").assertExists()

        rule.waitUntil(60_000) { shows("Checks finished") }
        rule.onNodeWithText("Imported 2, failed 0, total 2").assertExists()
        rule.onNodeWithText("OK").assertExists()
        rule.onNodeWithText("DNS_BLOCKED").assertExists()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        // The first card belongs to site.example. Its copied URL is reused for the Open and Copy
        // all checks.
        rule.onAllNodesWithText("Copy")[0].performClick()
        val url = clipboard.primaryClip!!.getItemAt(0).text.toString()
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast())
        rule.onAllNodesWithText("Open")[0].performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        rule.onNodeWithText("Copy all").performClick()
        val lines = clipboard.primaryClip!!.getItemAt(0).text.lines()
        // Copy all writes one line per item in batch order: domain, tab, URL.
        assertEquals("site.example\t$url", lines[0])
        assertTrue(lines[1], lines.size == 2 && lines[1].startsWith("blocked.example\thttp://"))
        rule.onNodeWithText("New check").performClick()
        rule.onNodeWithText("Start").assertExists()
    }
}
