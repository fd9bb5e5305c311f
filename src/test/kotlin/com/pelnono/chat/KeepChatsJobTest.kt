package com.pelnono.chat

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 8: the side menu groups chats by brand and keeps them (pin, rename, hide, move, archive, delete);
 *  the brand page finds them, shows the archived ones and starts new ones. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1600dp-xhdpi")
class KeepChatsJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * inMenu and onPage share this matcher. A title can show both in the side menu and on the
     * brand page, so each lookup takes one side or the other and stays unique.
     */
    private val menu = hasAnyAncestor(hasTestTag("sideMenu"))
    private fun inMenu(text: String) = hasText(text) and menu
    private fun onPage(text: String) = rule.onNode(hasText(text) and !menu)
    /**
     * Opens the overflow menu of the chat saved under id (tag "chatMenu:<id>") and taps the named
     * item. onNodeWithText fails if that text matches more than one node while the menu is open.
     */
    private fun chatMenu(id: String, item: String) {
        rule.onNodeWithTag("chatMenu:$id").performClick()
        rule.onNodeWithText(item).performClick()
    }
    /**
     * Top edge of the menu row with that text, in root coordinates. Comparing two of these gives
     * their order in the side menu: the smaller value is higher.
     */
    private fun top(text: String) = rule.onNode(inMenu(text)).fetchSemanticsNode().boundsInRoot.top

    @Test fun keepsAndFindsChats() {
        val app = RuntimeEnvironment.getApplication()
        val model = "llama3.2:3b"
        val now = System.currentTimeMillis()
        // Saves chats c0, c1 and c2, each with one user turn carrying the text the menu later
        // shows and one "yum" reply from the model. The timestamps now + i keep the three apart in
        // time.
        listOf("apple pie", "banana bread", "cherry tart").forEachIndexed { i, title ->
            ChatStore.save(app, "c$i", now, listOf(SavedMsg("u$i", "user", title, now + i, "", false, emptyList(), emptyList()),
                SavedMsg("a$i", "assistant", "yum", now + i, model, false, emptyList(), emptyList())))
        }
        // Waits until all three saves can be read back before the app starts, so the menu is built
        // with every one of them.
        rule.waitUntil { ChatStore.list(app).size == 3 }
        val pc = StandIn("ember_desktop")
        startApp(rule) { linkPc(pc) }.use {
            rule.waitFor(inMenu("apple pie"))
            // Folding the brand's models hides its chats. Unfolding them brings the chats back for
            // the steps below.
            rule.onNodeWithContentDescription("Fold its models away").performClick()
            rule.onNode(inMenu("apple pie")).assertDoesNotExist()
            rule.onNodeWithContentDescription("Show its models").performClick()

            chatMenu("c2", "Pin")
            rule.onNode(inMenu("Pinned")).assertExists()
            chatMenu("c0", "Rename")
            rule.onNodeWithTag("renameField").performTextReplacement("apple crumble")
            rule.onNodeWithText("Rename").performClick()
            rule.waitFor(inMenu("apple crumble"))
            chatMenu("c1", "Hide")
            rule.onNode(inMenu("banana bread")).assertDoesNotExist()
            // A hidden chat leaves the menu; this control, here with the one hidden chat, shows it
            // again.
            rule.onNodeWithText("Show All 1").performClick()
            // Once shown again, banana bread sits above apple crumble; after "Down" it sits below,
            // so the move is seen as a swap of their places.
            assertTrue(top("banana bread") < top("apple crumble"))
            chatMenu("c1", "Down")
            assertTrue(top("apple crumble") < top("banana bread"))
            chatMenu("c1", "Archive")
            rule.onNode(inMenu("banana bread")).assertDoesNotExist()

            // The brand page: find box, archived chats, and back out of the archive.
            rule.onNodeWithTag("group:Ollama Remote").performClick()
            // The brand page's search field is the set-text node outside the side menu. Typing
            // "tart" keeps cherry tart and filters out apple crumble.
            rule.onNode(hasSetTextAction() and !menu).performTextInput("tart")
            onPage("cherry tart").assertExists()
            onPage("apple crumble").assertDoesNotExist()
            rule.onNodeWithContentDescription("Clear search").performClick()
            onPage("Show archived").performClick()
            onPage("banana bread").performClick()
            rule.onNode(hasContentDescription("More") and !menu).performClick()
            rule.onNodeWithText("Unarchive").performClick()
            rule.onNode(inMenu("banana bread")).assertExists()

            chatMenu("c0", "Delete")
            // The first "Delete" was the menu item; this second one confirms it.
            rule.onNodeWithText("Delete").performClick()
            rule.onNode(inMenu("apple crumble")).assertDoesNotExist()

            // A new chat on one of the brand's models.
            rule.onNodeWithTag("group:Ollama Remote").performClick()
            // Tapping a model on the brand page starts a chat on it, and the model picker then
            // shows that model's reply name.
            onPage(agentName("qwen2.5-vl:7b")).performClick()
            rule.onNodeWithTag("modelPicker").assert(hasText(replyName("qwen2.5-vl:7b")))
        }
        pc.close()
    }
}
