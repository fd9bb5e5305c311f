package com.pelnono.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import org.robolectric.RuntimeEnvironment

/** Sets the app up the way its user had it (settings, a linked PC), then opens MainActivity as a user does. */
fun startApp(rule: ComposeTestRule, setUp: ProviderSettings.() -> Unit = {}): ActivityScenario<MainActivity> {
    ProviderSettings(RuntimeEnvironment.getApplication()).setUp()
    return ActivityScenario.launch(MainActivity::class.java).also { rule.waitForIdle() }
}

/** Links the PC stand-in as the active computer, with its access code. */
fun ProviderSettings.linkPc(pc: StandIn, code: String = "ember") {
    desktopUrl = pc.base
    setKey(Provider.DESKTOP, code)
}

/** Waits until some node shows this text (a reply streams in off the main thread). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = true, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodes(hasText(text, substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** Sends [text] from the chat once an agent can answer, and waits for the PC stand-in's whole reply to it. */
fun ComposeTestRule.send(text: String) {
    waitUntil(20_000) { onAllNodes(hasText("No AI agent connected yet", true)).fetchSemanticsNodes().isEmpty() }
    onNodeWithTag("input").performTextInput(text)
    onNodeWithContentDescription("Send").performClick()
    waitForText("Backwards: " + text.split(" ").reversed().joinToString(" "))
    waitUntil(20_000) { onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
}
