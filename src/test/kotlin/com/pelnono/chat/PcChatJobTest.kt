package com.pelnono.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Sends without waiting for a reply. */
private fun ComposeTestRule.post(text: String) {
    onNodeWithTag("input").performTextInput(text)
    onNodeWithContentDescription("Send").performClick()
}

/** Job 3: chat with a model on the linked PC: replies stream in and are kept, a queue, Stop and "Cancel last". */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1000dp-xhdpi")
class PcChatJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun chatsWithAPcModel() {
        val pc = StandIn("ember_desktop")
        val model = "llama3.2:3b"
        startApp(rule) { linkPc(pc) }.use {
            rule.onNodeWithTag("modelPicker").performClick()
            rule.waitForText(replyName(model), substring = false)
            rule.onNodeWithText(replyName(model)).performClick()
            rule.send("one two three")
            rule.waitForText("$model read 3 words. Backwards: three two one")
            rule.waitFor(hasText("one two three") and hasAnyAncestor(hasTestTag("sideMenu")))
            assertTrue(ChatStore.list(RuntimeEnvironment.getApplication()).any { it.title == "one two three" })

            // The PC is slow: a message typed meanwhile waits its turn; Stop ends the running reply.
            pc.pause()
            rule.post("red green")
            rule.post("blue yellow")
            rule.onNodeWithText("Next: blue yellow").assertExists()
            rule.onNodeWithContentDescription("Stop").performClick()
            pc.resume()
            rule.waitForText("Stopped.", substring = false)
            rule.waitForText("Backwards: yellow blue")

            // "Cancel last" takes back the last message and its reply.
            rule.onNode(hasTestTag("msg:user") and hasText("blue yellow")).performClick()
            rule.onNodeWithContentDescription("Cancel last").performClick()
            rule.onNode(hasTestTag("msg:user") and hasText("blue yellow")).assertDoesNotExist()
            rule.onNode(hasTestTag("msg:assistant") and hasText("Backwards: yellow blue", substring = true)).assertDoesNotExist()
            rule.onNodeWithText("red green").assertExists()
        }
        pc.close()
    }
}

/** Job 3, not set up: with no agent the reply says how to set one up (its own class, so its app starts afresh). */
@RunWith(RobolectricTestRunner::class)
class NoAgentJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun withNoAgentTheMessageSaysHowToSetOneUp() {
        startApp(rule).use {
            rule.post("hello")
            rule.waitForText("No AI agent connected. Go to Settings to add one and try again.")
        }
    }
}
