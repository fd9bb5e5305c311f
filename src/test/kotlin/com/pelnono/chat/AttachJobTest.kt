/*
 * Drives the "+" sheet end to end through MainActivity, linked to a StandIn PC that offers llama3
 * and qwen2.5-vl. Each tile is tapped, and the activity it starts gets an answer through
 * Robolectric's shadow, as a camera or picker would send back. The test then sends a message and
 * compares the reply, in which the StandIn states how many words and pictures it read. Last it
 * switches to llama3 to see the picture refused. Steps run in order on one scenario, so what is
 * still attached carries into the next step.
 */
package com.pelnono.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 10: the "+" sheet's Camera, Photos and Files; pictures only for a model that sees them, text files read by the model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AttachJobTest {
    /**
     * An empty compose rule, because startApp launches the activity itself through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /** A file the phone holds, offered by a content Uri as a picker hands it over. */
    private fun file(name: String, bytes: ByteArray): Uri {
        // Writes the bytes under cacheDir/camera and returns a content Uri from the FileProvider
        // with authority packageName + ".files", so the app reads the file through its content
        // resolver as it would a real picker's result.
        val f = File(app.cacheDir, "camera/$name").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        return FileProvider.getUriForFile(app, app.packageName + ".files", f)
    }

    /**
     * A 40 by 30 solid red PNG, small enough to attach several times.
     */
    private fun png(): ByteArray = java.io.ByteArrayOutputStream().also {
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Taps a tile of the "+" sheet and answers the screen it opens, as the camera or picker would. */
    private fun plus(scenario: ActivityScenario<MainActivity>, tile: String, answer: (Intent) -> Intent) {
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText(tile).performClick()
        // Waits so the tile's launch has been recorded before the shadow is asked for it.
        rule.waitForIdle()
        scenario.onActivity { a ->
            val asked = shadowOf(a).nextStartedActivityForResult
            // Feeds RESULT_OK and the caller's answer intent back to the activity, as the camera
            // or picker screen would on success.
            shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, answer(asked.intent))
        }
        rule.waitForIdle()
    }

    /**
     * Reads the text of every assistant message row from the unmerged semantics tree, joining each
     * node's text parts into one string.
     */
    private fun assistant() = rule.onAllNodesWithTag("msg:assistant", useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.config[androidx.compose.ui.semantics.SemanticsProperties.Text].joinToString("") }

    @Test fun photosGoWithTheMessageTextFilesAreReadOtherFilesRefused() {
        // Grants the camera permission up front, so tapping Camera does not stop at a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        StandIn("ember_desktop", "--models", "llama3,qwen2.5-vl").use { pc ->
            startApp(rule) { linkPc(pc); active = Provider.DESKTOP; activeModel = "qwen2.5-vl" }.use { scenario ->
                plus(scenario, "Camera") { asked ->
                    app.contentResolver.openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(png()) }
                    // The camera's result is the file written to the EXTRA_OUTPUT Uri, so an empty
                    // intent is enough as the reply.
                    Intent()
                }
                plus(scenario, "Photos") { Intent().setData(file("red.png", png())) }
                plus(scenario, "Files") { Intent().setData(file("notes.txt", "red green blue".toByteArray())) }
                // A file that is not text, which the chat is expected to refuse with the message
                // awaited below.
                plus(scenario, "Files") { Intent().setData(file("report.pdf", byteArrayOf(37, 80, 68, 70, 0, 1, 2))) }
                // Two pictures: one from Camera and one from Photos. The PDF adds none.
                rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Attached picture").fetchSemanticsNodes().size == 2 }
                rule.waitForText("Only text files (like .md, .txt or code) can go in this chat for now.")
                rule.waitForText("📄 notes.txt")

                rule.onNodeWithTag("input").performTextInput("look")
                rule.onNodeWithContentDescription("Send").performClick()
                // The model reads the message with the file folded in, and both pictures.
                val read = "look\n📄 notes.txt\n\n--- notes.txt ---\nred green blue".split(Regex("\\s+"))
                // Splitting the sent text on whitespace gives look, 📄, notes.txt, ---, notes.txt,
                // ---, red, green, blue, so the StandIn should report 9 words and 2 pictures,
                // followed by those words in reverse order.
                val want = "qwen2.5-vl read ${read.size} words and 2 pictures. Backwards: " + read.reversed().joinToString(" ")
                rule.waitForText(want)
                // Waits for the Stop button to go, so the stream has ended before the model is
                // changed.
                rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }

                // A model that can't see pictures refuses them; the picture stays attached.
                rule.onNodeWithTag("modelPicker").performClick()
                rule.onNodeWithText("llama3").performClick()
                plus(scenario, "Photos") { Intent().setData(file("red.png", png())) }
                // Only the new photo is attached; the two sent earlier are gone, so the count is
                // 1.
                rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Attached picture").fetchSemanticsNodes().size == 1 }
                rule.onNodeWithTag("input").performTextInput("again")
                rule.onNodeWithContentDescription("Send").performClick()
                rule.waitForIdle()
                // The refusal is shown as the last assistant message, while the picture stays
                // attached, as the next line checks.
                assertEquals("llama3 can't see pictures. Pick GPT from the model list to send this one.", assistant().last())
                rule.onNodeWithContentDescription("Attached picture").assertExists()
            }
        }
    }
}
