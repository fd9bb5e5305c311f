package com.pelnono.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sets the app up the way its user had it (settings, a linked PC), then opens MainActivity as a user does. */
fun startApp(rule: ComposeTestRule, setUp: ProviderSettings.() -> Unit = {}): ActivityScenario<MainActivity> {
    // The settings backup an earlier test's app wrote would be restored into this one.
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".ember/settings.json").delete()
    ProviderSettings(RuntimeEnvironment.getApplication()).setUp()
    return ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }
}

/** Links the PC stand-in as the active computer, by a PC ID through the stand-in as the bridge, with its access code. */
fun ProviderSettings.linkPc(pc: StandIn, code: String = "ember") {
    bridgeUrl = pc.base
    desktopUrl = "homepc"
    setKey(Provider.DESKTOP, code)
}

/** Waits until [done] (a reply streams in off the main thread, posted to the main looper, which runs here
 *  only when the test lets it, its clock moving on too, so delayed work comes due). */
fun ComposeTestRule.waitLetting(timeoutMs: Long = 20_000, done: () -> Boolean) =
    waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        waitForIdle()
        done()
    }

/** Waits until some node matches. */
fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) =
    waitLetting(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Waits until some node shows this text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    waitFor(hasText(text, substring), timeoutMs)

/** Sends [text] from the chat once an agent can answer, and waits for the PC stand-in's whole reply to it. */
fun ComposeTestRule.send(text: String) {
    waitLetting { onAllNodes(hasText("No AI agent connected yet", true)).fetchSemanticsNodes().isEmpty() }
    onNodeWithTag("input").performTextInput(text)
    onNodeWithContentDescription("Send").performClick()
    waitForText("Backwards: " + text.split(" ").reversed().joinToString(" "))
    waitLetting { onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
}

/** How far apart (0–255) the lightest and darkest pixels drawn inside the last node [matcher] finds are: near 0 for
 *  text or an icon drawn in the colour of what lies under it. Needs Robolectric's native graphics (@GraphicsMode(NATIVE)). */
fun ActivityScenario<MainActivity>.contrast(rule: ComposeTestRule, matcher: SemanticsMatcher): Int {
    val box = rule.onAllNodes(matcher, useUnmergedTree = true).onLast().fetchSemanticsNode().boundsInWindow
    var span = 0
    onActivity { activity ->
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val light = (box.left.toInt() until box.right.toInt()).flatMap { x -> (box.top.toInt() until box.bottom.toInt()).map { y ->
            shot.getPixel(x, y).let { (Color.red(it) * 299 + Color.green(it) * 587 + Color.blue(it) * 114) / 1000 }
        } }
        span = light.max() - light.min()
    }
    return span
}
