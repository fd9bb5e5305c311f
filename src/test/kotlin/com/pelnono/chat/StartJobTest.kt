/*
 * Runs three rounds of app starts against one server started by StandIn. The first restores a
 * backup file written before launch, the second is narrow with reply alerts off, and the last
 * measures contrast of key elements in the dark and grey looks. The backup JSON sits under ember 1
 * and settings, with each preference wrapped as an object keyed s or b by its type. The chat id
 * gets a nanosecond suffix, so the text waited for is unique to this run.
 */
package com.pelnono.chat

import android.os.Environment
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 1: the app opens on the last chat, in the settings of its backup file, menu by screen width, readable in each look. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h600dp-xhdpi")
class StartJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun opensTheLastChatWithTheBackedUpSettings() {
        val app = RuntimeEnvironment.getApplication()
        val pc = StandIn("ember_desktop")
        val id = "c" + System.nanoTime()
        ChatStore.save(app, id, 1, listOf(SavedMsg("m1", "user", "where were we $id", 1, "", false, emptyList(), emptyList())))
        // The app starts only once ChatStore.list shows the saved chat.
        rule.waitUntil { ChatStore.list(app).isNotEmpty() }
        // A reinstalled phone finds the backup: a linked PC, the light look, reply alerts on, the last chat.
        fun v(s: Any) = JSONObject().put(if (s is Boolean) "b" else "s", s)
        val providers = JSONObject().put("bridge_url", v(pc.base)).put("desktop_url", v("homepc")).put("key_DESKTOP", v("ember"))
            .put("notify_replies", v(true)).put("last_chat", v(id))
        val backup = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".ember/settings.json")
        // The file is written inside the setup block, so it is in place when the app first reads
        // its settings.
        startApp(rule) {
            backup.parentFile!!.mkdirs()
            backup.writeText(JSONObject().put("ember", 1).put("settings",
                JSONObject().put("providers", providers).put("appearance", JSONObject().put("mode", v("light")))).toString())
        }.use {
            rule.waitForText("where were we $id")
            rule.onNodeWithTag("input").assertIsDisplayed()
            rule.onNodeWithTag("sideMenu").assertIsDisplayed()
            assertFalse(Appearance.dark)
            // With reply alerts restored as on, ReplyWatcher is the next service the application
            // was asked to start.
            assertEquals(ReplyWatcher::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        }

        // Narrow, with alerts turned off: the menu is a closed drawer, and the watcher is stopped.
        RuntimeEnvironment.setQualifiers("w360dp-h780dp")
        startApp(rule) { notifyReplies = false }.use {
            rule.waitForText("where were we $id")
            rule.onNodeWithTag("sideMenu").assertIsNotDisplayed()
            rule.onNodeWithContentDescription("Menu").performClick()
            rule.onNodeWithTag("sideMenu").assertIsDisplayed()
            assertEquals(ReplyWatcher::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }

        // The dark and grey looks draw the agent's name above its last reply, the suggestions, the input's icons and the side menu
        // light on their sheet.
        RuntimeEnvironment.setQualifiers("w900dp-h600dp")
        for (look in listOf("dark", "grey")) startApp(rule) {
            app.getSharedPreferences("appearance", 0).edit().putString("mode", look).commit()
            linkPc(pc); active = Provider.DESKTOP; activeModel = "llama3.2:3b"
            // last_chat is cleared so these starts do not reopen the chat from the first round.
            lastChatId = ""
        }.use { scenario ->
            rule.send("and then $look")
            // The test waits for a suggestion, since suggestions are among the elements measured
            // below.
            rule.waitFor(hasTestTag("suggestion"))
            // Text is typed so the input holds text while its icons are measured, and it is
            // cleared after the checks for each look.
            rule.onNodeWithTag("input").performTextInput("more")
            // The model name is matched only inside the messages list, so the agent's name above
            // its reply is the node measured.
            for (m in listOf(hasText("llama3.2:3b") and hasAnyAncestor(hasTestTag("messages")), hasTestTag("suggestion"), hasContentDescription("Add"),
                    hasContentDescription("Send"), hasText("New chat") and hasAnyAncestor(hasTestTag("sideMenu"))))
                assertTrue("$look: ${m.description}", scenario.contrast(rule, m) > 100)
            rule.onNodeWithTag("input").performTextClearance()
        }
        // The server is closed only after all the starts, since each round links the same one.
        pc.close()
    }
}
