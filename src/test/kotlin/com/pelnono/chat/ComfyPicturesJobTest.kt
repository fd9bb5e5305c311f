/*
 * Runs the Create image action twice. The first run has no linked PC, and a message asks for a
 * computer with Ember CLI and ComfyUI. The second uses a StandIn started as an Ember CLI PC named
 * Studio: it waits for the app to record that PC's kind, sends a prompt through the Add menu, and
 * checks the reply label, the full-screen picture node and a single MediaStore insert under
 * Pictures/Ember Created.
 */
package com.pelnono.chat

import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h891dp-xhdpi")
class ComfyPicturesJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Types the prompt first, then opens the Add menu and picks Create image.
     */
    private fun createImage(prompt: String) {
        rule.onNodeWithTag("input").performTextInput(prompt)
        rule.onNodeWithContentDescription("Add").performClick()
        rule.onNodeWithText("Create image").performClick()
    }

    @Test fun createImageDrawsOnTheLinkedCliPcAndSavesThePicture() {
        // No Ember CLI PC: the plain message says why.
        startApp(rule).use {
            createImage("a red fox")
            rule.waitForText("Link a computer with Ember CLI and ComfyUI")
        }

        val app = RuntimeEnvironment.getApplication()
        val pc = StandIn("ember_desktop", "--code", "ember", "--kind", "Ember CLI", "--name", "Studio")
        pc.use {
            startApp(rule) { linkPc(pc) }.use {
                // Creating an image before a saved PC of kind Ember CLI is known gives the message
                // from the first run, so the test waits for one.
                rule.waitUntil(20_000) { ProviderSettings(app).savedPcs().any { it.kind.startsWith("Ember CLI") } }
                createImage("a red fox")
                // The picture shows under the reply, which is labelled with the PC, and lands in the gallery.
                rule.waitForText("ComfyUI · Studio")
                rule.waitUntil(30_000) {
                    rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("Picture — tap to view full screen"))
                        .fetchSemanticsNodes().isNotEmpty()
                }
                // ShadowContentResolver records inserts. Waiting for one shows the picture was
                // saved, and single then fails if it was inserted more than once.
                rule.waitUntil(10_000) { shadowOf(app.contentResolver).insertStatements.isNotEmpty() }
                val saved = shadowOf(app.contentResolver).insertStatements.single()
                assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.uri)
                assertEquals("Pictures/Ember Created", saved.contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            }
        }
    }
}
