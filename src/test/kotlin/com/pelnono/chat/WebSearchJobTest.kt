package com.pelnono.chat

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 14: the PC's models search the web first (auto, always), the reply is marked and lists its sources; "Search the web" asks again. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class WebSearchJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun searched() = rule.onAllNodesWithContentDescription("Web search").fetchSemanticsNodes().size

    @Test fun repliesSearchFirstAndShowTheirSources() {
        StandIn("ember_desktop").use { pc ->
            startApp(rule) { linkPc(pc); active = Provider.DESKTOP; activeModel = "llama3.2:3b" }.use {
                // Auto: a research question is searched first, the reply is marked and lists what the PC found.
                rule.send("What is the latest news about lambda?")
                assertEquals(1, searched())
                rule.onNodeWithText("Sources (6) ▾").performClick()
                rule.onNode(hasText("search.html?q=lambda", substring = true)).assertExists()

                // Conversation isn't searched; "Search the web" asks it again, with a search.
                rule.send("I think lambda is nice")
                assertEquals(1, searched())
                rule.onNodeWithContentDescription("Search the web").performClick()
                rule.waitUntil(20_000) { searched() == 2 && rule.onAllNodesWithContentDescription("Stop").fetchSemanticsNodes().isEmpty() }

                // Always: every message is searched.
                rule.onNodeWithContentDescription("Menu").performClick()
                rule.onNodeWithText("AI & Models").performClick()
                rule.onNodeWithText("Always").performScrollTo().performClick()
                rule.onNodeWithContentDescription("Close").performClick()
                rule.send("I feel fine")
                assertEquals(3, searched())
            }
        }
    }
}
