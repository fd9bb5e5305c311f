package com.pelnono.chat

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 5: Settings > On this device: a download shows its progress and can be cancelled, a
 *  downloaded model answers with nothing else linked, and it can be deleted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h900dp-mdpi")
class LocalModelsJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun downloadCancelChatDelete() {
        val app = RuntimeEnvironment.getApplication()
        // 48 shl 20 is 48 × 1,048,576 = 50,331,648 bytes, and 16 shl 20 is 16,777,216 bytes a
        // second. A full download therefore takes about three seconds, which is long enough to see
        // progress and cancel.
        StandIn("model_files", "--size", "${48 shl 20}", "--rate", "${16 shl 20}").use { files ->
            app.getSharedPreferences("local_models", 0).edit().putString("server", files.base).commit()
            startApp(rule).use {
                rule.onNodeWithText("AI & Models").performClick()
                // The second Download button starts the download that gets cancelled. The first
                // button is used later for the download that finishes.
                rule.onAllNodesWithText("Download")[1].performScrollTo().performClick()
                // Seeing "of 48 MB" shows that progress appears while the download runs, before
                // Cancel is tapped.
                rule.waitForText("of 48 MB")
                rule.onNodeWithText("Cancel").performClick()
                // Two Download buttons again means the cancelled model is listed as not
                // downloaded.
                rule.waitUntil(20_000) { count("Download") == 2 }
                assertTrue(LocalLlm.installed(app).isEmpty())

                rule.onAllNodesWithText("Download")[0].performClick()
                // A single Delete button appears once the download completes, and the installed
                // list then holds just that model's id.
                rule.waitUntil(60_000) { count("Delete") == 1 }
                assertEquals(listOf("qwen2.5-0.5b-instruct"), LocalLlm.installed(app).map { it.id })

                rule.onNodeWithContentDescription("Close").performClick()
                rule.onNodeWithTag("modelPicker").performClick()
                // The model is picked by its display name. No PC is linked, so the reply can only
                // come from the downloaded model.
                rule.onNodeWithText("Qwen 2.5 0.5B").performClick()
                rule.onNodeWithTag("input").performTextInput("zebra crossing ahead")
                rule.onNodeWithContentDescription("Send").performClick()
                // The reply must contain the typed words "zebra crossing".
                rule.waitUntil(20_000) {
                    rule.onAllNodes(hasTestTag("msg:assistant") and hasText("zebra crossing", substring = true)).fetchSemanticsNodes().isNotEmpty()
                }

                rule.onNodeWithText("AI & Models").performClick()
                // Only one Delete button exists, so scrolling to it and tapping removes the
                // installed model.
                rule.onNodeWithText("Delete").performScrollTo().performClick()
                rule.waitUntil(20_000) { count("Download") == 2 }
                assertTrue(LocalLlm.installed(app).isEmpty())
            }
        }
    }
}
