package com.pelnono.chat

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 7: a new chat starts on an agent picked from those that can answer; the picker switches it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1000dp-xhdpi")
class NewChatJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsAChatOnAnAgentThenSwitchesIt() {
        val pc = StandIn("ember_desktop", "--models", "llama3.2:3b,qwen2.5-vl:7b")
        val (first, second) = "llama3.2:3b" to "qwen2.5-vl:7b"
        startApp(rule) {
            linkPc(pc)
            // A second PC, by its PC ID through the same bridge.
            switchPc("denbox"); setKey(Provider.DESKTOP, "ember"); learnPc("denbox", "", "", null); switchPc("homepc")
        }.use {
            rule.onNode(hasText("New chat") and hasAnyAncestor(hasTestTag("sideMenu"))).performClick()
            // The chooser lists each model under a line naming where it runs; this line picks the
            // current PC's copy of the first model.
            val onThisPc = "A model running on this computer · " + prettyModelName(first)
            rule.waitForText(onThisPc)
            rule.onNodeWithText(onThisPc).performClick()
            rule.send("hi there")
            rule.waitForText("$first read 2 words. Backwards: there hi")

            rule.onNodeWithTag("modelPicker").performClick()
            rule.onNodeWithText(replyName(second)).performClick()
            rule.waitForText(agentName(second) + " is answering")
            rule.send("and you")
            rule.waitForText("$second read 2 words. Backwards: you and")

            // The other PC's model, named as its own list names it, starts a chat there.
            rule.onNode(hasText("New chat") and hasAnyAncestor(hasTestTag("sideMenu"))).performClick()
            val onThatPc = "A model running on that computer · " + prettyModelName(first)
            rule.waitForText(onThatPc)
            // More than one node can carry this text, so the first one is tapped.
            rule.onAllNodesWithText(onThatPc)[0].performClick()
            rule.send("over there")
            // The reply names the model "ollama/llama3.2:3b", which shows the message went to the
            // other PC.
            rule.waitForText("ollama/$first read 2 words. Backwards: there over")
        }
        pc.close()
    }
}
