/*
 * Starts the app with two PC ids, atticbox and denbox01, both reached through one StandIn used as
 * the bridge, and then drives the UI. It first polls the bridge's /ember/pcs list until both ids
 * are reported in that order. It then chats with a model from atticbox's list, switches the active
 * PC, hides one PC, stops and starts Ollama, loads and unloads a model, and opens the monitor.
 * ProviderSettings is read directly between steps, so each wait checks stored state such as
 * desktopUrl or pcShown, not only the screen.
 */
package com.pelnono.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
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
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 16: two saved PCs (by PC ID, through the bridge stand-in): both desktops are told about
 *  both, the other PC's Ollama model answers from the picker, the active PC is switched, one is
 *  hidden, Ollama is stopped and started, a model loaded and unloaded, and the dials read. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h900dp-mdpi")
class ComputersJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Counts matching nodes without asserting, so a wait can poll until a label is gone.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    @Test fun twoPcs() {
        val s = ProviderSettings(RuntimeEnvironment.getApplication())
        StandIn("ember_desktop", "--models", "llama3.2:3b").use { bridge ->
            startApp(rule) {
                bridgeUrl = bridge.base
                // switchPc makes each id current before setKey and learnPc run for it, so both PCs
                // are saved with the key ember.
                for (id in listOf("atticbox", "denbox01")) { switchPc(id); setKey(Provider.DESKTOP, "ember"); learnPc(id, "", "", null) }
            }.use {
                // waitLetting retries this request until it holds, so an early reply listing fewer
                // PCs only causes another try.
                rule.waitLetting {
                    val c = URL("${bridge.base}/ember/pcs").openConnection() as HttpURLConnection
                    c.setRequestProperty("Authorization", "Bearer ember")
                    val told = JSONObject(c.inputStream.bufferedReader().readText()).getJSONArray("pcs")
                    (0 until told.length()).map { told.getJSONObject(it).getString("pc") } == listOf("atticbox", "denbox01")
                }

                // The picker can list atticbox's models only after they have been fetched.
                rule.waitLetting { s.pcModels("atticbox").isNotEmpty() }
                rule.onNodeWithTag("modelPicker").performClick()
                // Another PC's model is named as its own model list names it, with the PC's name.
                rule.onAllNodesWithText("Llama 3.2 3B · Stand-in PC")[0].performClick()
                rule.onNodeWithTag("input").performTextInput("hi there")
                rule.onNodeWithContentDescription("Send").performClick()
                // The expected reply echoes the prompt: two words, and the same words reversed.
                rule.waitForText("ollama/llama3.2:3b read 2 words. Backwards: there hi")

                rule.onNodeWithText("My computers").performClick()
                // Use makes atticbox active, as the wait on desktopUrl checks.
                rule.onNodeWithText("Use").performScrollTo().performClick()
                rule.waitLetting { s.desktopUrl == "atticbox" }
                val shown = hasContentDescription("Shown")
                assertEquals(2, rule.onAllNodes(shown).fetchSemanticsNodes().size)
                // A PC's row is a clickable node with the PC's name outside the side menu, so the
                // same name shown in the menu is not matched.
                val rows = hasText("Stand-in PC") and hasClickAction() and !hasAnyAncestor(hasTestTag("sideMenu"))
                // Hiding the PC in use switches to the other one, which stays shown.
                rule.onAllNodes(rows)[0].performClick()
                rule.waitLetting { s.desktopUrl == "denbox01" }
                rule.onNodeWithText("Use").performScrollTo().performClick()
                rule.waitLetting { s.desktopUrl == "atticbox" }
                // After switching back, both PCs still count as shown.
                assertEquals(2, rule.onAllNodes(shown).fetchSemanticsNodes().size)
                // This click on the second row leaves one node described as Shown, and pcShown is
                // false for denbox01.
                rule.onAllNodes(rows)[1].performClick()
                rule.waitLetting(5_000) { rule.onAllNodes(shown).fetchSemanticsNodes().size == 1 }
                assertFalse(s.pcShown("denbox01"))

                // Labels repeat across PCs, so index 0 takes the first one's control.
                rule.onAllNodesWithText("Stop Ollama")[0].performScrollTo().performClick()
                rule.waitForText("Ollama off", substring = false)
                rule.onAllNodesWithText("Start Ollama")[0].performScrollTo().performClick()
                rule.waitLetting { count("Ollama off") == 0 }
                // Tapping the model name loads it, shown as In memory. Tapping it again unloads
                // it.
                rule.onAllNodesWithText("llama3.2:3b")[0].performScrollTo().performClick()
                rule.waitForText("In memory", substring = false)
                rule.onAllNodesWithText("llama3.2:3b")[0].performScrollTo().performClick()
                rule.waitLetting { count("In memory") == 0 }

                rule.onAllNodesWithText("Monitor")[0].performScrollTo().performClick()
                rule.waitForText("Connected", substring = false)
                rule.onNodeWithText("RAM").assertExists()
                rule.onNodeWithText("Disk").assertExists()
                // " GB" appears only once the dials show a reading, so this waits for data, not
                // just the labels.
                rule.waitForText(" GB")
            }
        }
    }
}
