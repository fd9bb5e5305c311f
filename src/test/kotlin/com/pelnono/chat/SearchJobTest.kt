/*
 * Seeds two saved chats and drives search on the wide layout. A query is typed in the side search,
 * and the full results list shows match counts per chat and snippets. A date filter drops the
 * match from 40 days ago, and a tap on a result opens its chat at the matched message. The trip
 * chat's first match lies 29 messages above its last, so opening it at that message takes a
 * scroll.
 */
package com.pelnono.chat

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h891dp-xhdpi")
class SearchJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun searchesAllChatsByWordsAndDatesAndOpensTheChatAtTheMessage() {
        val app = RuntimeEnvironment.getApplication()
        val now = System.currentTimeMillis()
        // This is 40 days at 86,400,000 ms a day. The L keeps the product, 3,456,000,000, from
        // overflowing Int.
        val old = now - 40L * 86_400_000
        fun msg(id: String, role: String, text: String, time: Long) = SavedMsg(id, role, text, time, "m", false, emptyList(), emptyList())
        // A long chat whose first message holds the word 40 days ago, and its last today; a second chat today.
        val trip = listOf(msg("t0", "user", "Where do apples grow best?", old)) +
            (1..28).map { msg("t$it", if (it % 2 == 0) "user" else "assistant", "line $it about the road", old + it) } +
            msg("t29", "user", "An apple pie for the way", now)
        ChatStore.save(app, "trip", old, trip, customTitle = "Trip plans")
        ChatStore.save(app, "shop", now, listOf(msg("s0", "user", "Buy one green apple", now)), customTitle = "Shopping")
        // The test waits up to 5 seconds until both chats exist as .json files under files/chats,
        // and only then starts the app.
        rule.waitUntil(5_000) { File(app.filesDir, "chats").list()?.count { it.endsWith(".json") } == 2 }

        startApp(rule).use {
            // The side menu also shows chat titles and a search button, so matchers are narrowed
            // to nodes outside it.
            val inScreen = !hasAnyAncestor(hasTestTag("sideMenu"))
            rule.onNode(hasContentDescription("Search all chats") and inScreen).performClick()
            // The query is typed in capitals while the texts say apple and apples. Results
            // therefore show that matching ignores case and finds the word inside apples.
            rule.onNodeWithTag("sideSearch").performTextInput("APPLE")
            rule.waitForText("Shopping")
            rule.onNodeWithText("Open the full list").performClick()
            rule.waitForText("Buy one green apple")
            // Chats with how many of their messages match, and the matching messages' snippets.
            rule.onNode(hasText("Trip plans") and inScreen).assertExists()
            // Trip plans matches twice, in t0 and t29, and Shopping once, hence the two count
            // suffixes.
            rule.onNode(hasText("· 2", substring = true)).assertExists()
            rule.onNode(hasText("· 1", substring = true)).assertExists()
            rule.onNode(hasText("An apple pie for the way")).assertExists()
            rule.onNode(hasText("Where do apples grow best?")).assertExists()

            // Only today: the old message drops out.
            rule.onNode(hasContentDescription("Filter by date")).performClick()
            // Several nodes may contain Today, and the first clickable one is taken as the date
            // choice.
            rule.onAllNodes(hasText("Today", substring = true) and hasClickAction()).onFirst().performClick()
            rule.onNode(hasText("Show")).performClick()
            rule.waitForText("An apple pie for the way")
            rule.onNode(hasText("Where do apples grow best?")).assertDoesNotExist()

            // Without the dates again, the old message opens its chat scrolled up to it.
            rule.onNode(hasText("Clear date filter")).performClick()
            rule.waitForText("Where do apples grow best?")
            // t0 sits 29 messages above the chat's last message. Seeing it displayed shows the
            // chat was scrolled to the match rather than opened at its end.
            rule.onNode(hasText("Where do apples grow best?")).performClick()
            rule.waitUntil(5_000) {
                // The unmerged tree is used so the message node can be matched by its msg:user tag
                // together with its text.
                rule.onAllNodes(hasTestTag("msg:user") and hasText("Where do apples grow best?"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
            }
            rule.onNode(hasTestTag("msg:user") and hasText("Where do apples grow best?"), useUnmergedTree = true).assertIsDisplayed()
        }
    }
}
