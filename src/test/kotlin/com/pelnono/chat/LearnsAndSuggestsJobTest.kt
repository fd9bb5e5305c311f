package com.pelnono.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 21: after a reply the agent folds the turn into personal notes in the system prompt, and three suggestions come under it; tapping one sends it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LearnsAndSuggestsJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun texts(tag: String) = rule.onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].joinToString("") }

    @Test fun notesTheTurnAndSuggestsWhatToSendNext() {
        StandIn("ember_desktop").use { pc ->
            startApp(rule) { linkPc(pc); active = Provider.DESKTOP; activeModel = "llama3.2:3b" }.use {
                rule.send("my cat is called Tom")
                // The PC's answer to the notes request (its words backwards, here) becomes the notes every request starts with.
                rule.waitUntil(20_000) { "Tom called is cat my Them:" in SYSTEM_PROMPT }
                rule.waitUntil(20_000) { texts("suggestion").size == 3 }
                val idea = texts("suggestion")[1]
                rule.onAllNodesWithTag("suggestion")[1].performClick()
                rule.waitForText("Backwards: " + idea.split(" ").reversed().joinToString(" "))
                assertEquals(idea, texts("msg:user").last())
            }
        }
    }
}
