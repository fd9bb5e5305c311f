package com.pelnono.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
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
