// The start: runs the real App and MainActivity under Robolectric (the app's host here) with the
// stand-ins of stubs/ up, and acts as the user's hands. Run by stubs/start, which hands on the steps
// (one a line in the file named by -Dstart.steps):
//   type:TEXT      types into the domain field (\n stands for a new line)
//   tap:TEXT       taps the control showing TEXT; tap:TEXT@N taps the Nth of them (from 0)
//   wait:TEXT      waits until TEXT shows, pumping the main looper meanwhile
//   back           presses Back;  restart  recreates the Activity
//   anything else  a domain: the domains are typed, Start is tapped and the Done screen awaited
// After each step it prints the texts on the screen, the last toast, the clipboard and any intent
// the app started, and saves a PNG of the screen under target/start/ where the machine can draw.
package com.ixtarex.checker.stubs

import android.app.Application
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.ixtarex.checker.MainActivity
import com.ixtarex.checker.R
import java.io.File
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class Start {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val png = System.getProperty("robolectric.graphicsMode") == "NATIVE"
    private var count = 0

    @Test
    fun run() {
        // Here, not before the class: the server's TLS must come from the sandbox's own provider.
        SitesServer.start()
        val lines = File(System.getProperty("start.steps")).readLines().map { it.trim() }.filter { it.isNotEmpty() }
        val verb = Regex("^(type|tap|wait):.*|^(back|restart)$")
        val steps = if (lines.none { verb.matches(it) }) {
            listOf("type:" + lines.joinToString("\\n"), "tap:" + string(R.string.home_target_start), "wait:" + string(R.string.batch_done_title))
        } else {
            lines
        }
        report("start")
        for (step in steps) {
            act(step)
            report(step)
        }
    }

    private fun string(id: Int) = rule.activity.getString(id)

    private fun act(step: String) {
        val arg = step.substringAfter(':')
        when {
            step.startsWith("type:") -> rule.onNode(hasSetTextAction()).performTextInput(arg.replace("\\n", "\n"))
            step.startsWith("tap:") -> {
                val text = arg.substringBeforeLast('@')
                val index = if ('@' in arg) arg.substringAfterLast('@').toInt() else 0
                rule.onAllNodesWithText(text)[index].performClick()
            }
            step.startsWith("wait:") -> rule.waitUntil(180_000) {
                rule.onAllNodesWithText(arg, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            step == "back" -> rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            step == "restart" -> rule.activityRule.scenario.recreate()
        }
        rule.waitForIdle()
    }

    private fun report(step: String) {
        count++
        println("== ${"%02d".format(count)} $step")
        println("screen:")
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
        val clip = app.getSystemService(ClipboardManager::class.java)?.primaryClip
        println("clipboard: ${clip?.getItemAt(0)?.text}")
        shadowOf(app).nextStartedActivity?.let { println("intent: ${it.action} ${it.dataString}") }
        if (png) {
            val file = File("target/start/%02d.png".format(count)).apply { parentFile.mkdirs() }
            rule.activityRule.scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("png: $file")
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[field] " + it.text.replace("\n", "\\n")) } ?: emptyList()) +
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { texts(it) }

    companion object {
        @BeforeClass
        @JvmStatic
        fun reportServer() {
            // Up before the App starts, which refreshes the default domain list from it.
            ReportServer.start()
        }
    }
}
