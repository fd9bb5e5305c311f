package com.pelnono.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 12: branch a chat from a reply, forward the reply into another chat, quote it in a reply, continue a chat in another. */
@RunWith(RobolectricTestRunner::class)
// Wide: under Robolectric a dialog holding a text field (the picker's Search) never gets idle on a 411dp screen.
@Config(qualifiers = "w900dp-h891dp-xhdpi")
class ForwardJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(tag: String) = rule.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString("") }

    private fun input() = rule.onNodeWithTag("input").fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** Picks a chat by its title in the forward / continue picker. */
    private fun pick(title: String) {
        rule.onNode(hasText("Ollama Remote") and hasAnyAncestor(isDialog())).performClick()
        rule.onNode(hasText(title) and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun forwardReplyBranchAndContinue() {
        StandIn("ember_desktop", "--models", "llama3:8b").use { pc ->
            startApp(rule) { linkPc(pc); active = Provider.DESKTOP; activeModel = "llama3:8b" }.use {
                rule.onNodeWithTag("input").performTextInput("red green")
                rule.onNodeWithContentDescription("Send").performClick()
                val said = "llama3:8b read 2 words. Backwards: green red"
                rule.waitForText(said)
                rule.waitForIdle()

                // Branch: a new chat opens with the reply as its first turn.
                rule.onNodeWithContentDescription("Branch into new chat").performClick()
                rule.waitUntil(10_000) { texts("msg:user").isEmpty() }
                assertEquals(listOf(said), texts("msg:assistant"))

                // Forward the reply to the first chat: it lands in that chat's input.
                rule.onNodeWithContentDescription("Forward to a chat…").performClick()
                pick("red green")
                rule.waitUntil(10_000) { texts("msg:user") == listOf("red green") }
                assertEquals(said, input())

                // Reply quotes the reply above what is typed; the model reads both.
                rule.onAllNodesWithContentDescription("Reply").onFirst().performClick()
                val quoted = "Replying to llama3:8b: > $said\n\n$said"
                assertEquals(quoted, input())
                rule.onNodeWithContentDescription("Send").performClick()
                val words = quoted.split(Regex("\\s+"))
                rule.waitForText("llama3:8b read ${words.size} words. Backwards: " + words.reversed().joinToString(" "))
                rule.waitForIdle()

                // Continue in another chat: this whole chat is brought into the branch.
                rule.onNode(hasContentDescription("More") and !hasAnyAncestor(hasTestTag("sideMenu"))).performClick()
                rule.onNodeWithText("Continue in another chat").performClick()
                pick("Branched from red green")
                rule.onNodeWithText("Send").performClick()
                rule.waitUntil(10_000) { texts("msg:user").any { it.startsWith("📎 Brought in from “red green”") } }
                val brought = texts("msg:user").last()
                assertTrue(brought, brought.endsWith("\n\nMe: red green\n\nllama3:8b: $said\n\nMe: $quoted\n\nllama3:8b: " +
                    "llama3:8b read ${words.size} words. Backwards: " + words.reversed().joinToString(" ")))
            }
        }
    }
}
