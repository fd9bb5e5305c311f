package com.pelnono.chat

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 6: bring agents and a numbered copy in, reply together and in turns, take one out, answer alone, switch. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that every reply of the four turns is on screen (the list composes only what is shown).
@Config(qualifiers = "w411dp-h3200dp-xhdpi")
class GroupChatJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun replies() = rule.onAllNodesWithTag("msg:assistant", useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString("") }

    private fun send(text: String, expectReplies: Int) {
        val before = replies().size
        rule.onNodeWithTag("input").performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(60_000) { replies().size >= before + expectReplies && rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }
    }

    // The panel scrolls (at most 440 dp tall): a control below its fold is scrolled into view first, or the tap misses.
    // (performScrollTo stops at the chips' own horizontal row.)
    private fun inPanel(m: SemanticsMatcher): SemanticsNodeInteraction {
        val node = rule.onNode(m and hasAnyAncestor(hasTestTag("groupPanel")))
        val panel = rule.onNodeWithTag("groupPanel")
        val n = node.fetchSemanticsNode(); val p = panel.fetchSemanticsNode()
        val top = n.positionInRoot.y - p.positionInRoot.y; val below = top + n.size.height - p.size.height
        val dy = if (below > 0) below else minOf(top, 0f)
        if (dy != 0f) panel.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, dy) }
        return node
    }

    @Test fun agentsAnswerTogetherInTurnsAndAlone() {
        StandIn("ember_desktop", "--models", "alpha,beta").use { pc ->
            startApp(rule) { linkPc(pc); active = Provider.DESKTOP; activeModel = "alpha" }.use {
                rule.onNodeWithContentDescription("Choose who answers").performClick()
                rule.waitUntil(20_000) { rule.onAllNodesWithTag("agent:beta").fetchSemanticsNodes().isNotEmpty() }
                inPanel(hasTestTag("agent:beta")).performClick()
                rule.onAllNodesWithContentDescription("Another")[0].performClick()
                inPanel(hasText("Together")).performClick()
                send("one two", 3)
                // Each agent reads the question labelled with who asked it, and its reply is labelled with its name.
                // The copy is answered by the model it copies.
                assertEquals(listOf("alpha", "beta", "alpha").map { "$it read 3 words. Backwards: two one Me:" }, replies().takeLast(3))
                rule.onNode(hasText("alpha 2") and !hasAnyAncestor(hasTestTag("groupPanel")), useUnmergedTree = true).assertExists()

                inPanel(hasText("In turns")).performClick()
                inPanel(hasText("beta") and isSelectable()).performClick()
                send("three", 3)
                val turns = replies().takeLast(3)
                assertEquals("beta read 2 words. Backwards: three Me:", turns[0])
                assertEquals(listOf("alpha", "alpha"), turns.drop(1).map { it.substringBefore(" read") })

                // "Answers first" on beta, then on alpha again: the group keeps every member.
                repeat(2) {
                    inPanel(hasContentDescription("More")).performClick()
                    rule.onNodeWithText("Answers first").performClick()
                    send("seven", 3)
                    assertEquals(listOf("alpha", "alpha", "beta"), replies().takeLast(3).map { it.substringBefore(" read") }.sorted())
                }

                // Beta is taken out: the main one answers first, then its copy.
                inPanel(hasContentDescription("More")).performClick()
                rule.onNodeWithText("Take it out of this chat").performClick()
                send("four", 2)
                assertEquals(listOf("alpha", "alpha"), replies().takeLast(2).map { it.substringBefore(" read") })

                // Alone, then switched to beta: one plain reply from beta only.
                inPanel(hasText("Use alpha only")).performClick()
                inPanel(hasTestTag("agent:beta")).performClick()
                inPanel(hasText("beta") and hasClickAction() and !isSelectable()).performClick()
                send("five six", 1)
                rule.waitForIdle()
                assertEquals("beta read 2 words. Backwards: six five", replies().last())
                rule.onNodeWithTag("modelPicker").assert(hasText("beta", substring = true))
            }
        }
    }
}
