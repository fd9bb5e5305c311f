package com.pelnono.chat

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 4: "Sign in with ChatGPT" through the sign-in page and the local callback, the model list,
 *  a streamed chat on a token renewed before it ran out, sign out; a refused sign-in's message. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h900dp-mdpi")
class ChatGptJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Taps "Sign in with ChatGPT" and does what the browser does with the page the app opened;
     *  gives the text of the page it ends on. */
    private fun signInThroughThePage(): String {
        rule.onNodeWithText("AI & Models").performClick()
        rule.onNodeWithText("Sign in with ChatGPT").performClick()
        var tab: Intent? = null
        rule.waitLetting { tab = shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }; tab != null }
        return URL(tab!!.dataString).readText().substringAfter("<p>").substringBefore("</p>")
    }

    @Test fun signInChatAndSignOut() {
        val server = { base: String -> app.getSharedPreferences("chatgpt_signin", 0).edit().putString("server", base).commit() }
        StandIn("chatgpt", "--deny").use { deny -> StandIn("chatgpt", "--ttl", "30", "--models", "gpt-5.6-sol,gpt-5.6-mini").use { gpt ->
            server(deny.base)
            startApp(rule).use { scenario ->
                assertEquals("Sign-in was cancelled. You can close this page.", signInThroughThePage())
                rule.waitForText("You cancelled the sign-in.")
                rule.onNodeWithText("Not signed in", substring = false).assertExists()

                server(gpt.base)
                rule.onNodeWithContentDescription("Close").performClick()
                assertEquals("You're signed in. Go back to Ember.", signInThroughThePage())
                rule.waitForText("Signed in to ChatGPT.")
                rule.waitForText("GPT-5.6 Mini")
                val first = ChatGptSignIn.load(app)!!.refresh

                rule.onNodeWithContentDescription("Close").performClick()
                rule.onNodeWithTag("input").performTextInput("hello there world")
                rule.onNodeWithContentDescription("Send").performClick()
                rule.waitForText("gpt-5.6-sol heard 3 words: HELLO THERE WORLD")
                // The pair had under a minute left, so it was renewed before the reply was asked for.
                assertNotEquals(first, ChatGptSignIn.load(app)!!.refresh)

                // The model list renews the pair as a chat does: one with under a minute left…
                rule.onNodeWithText("AI & Models").performClick()
                fun refreshList() {
                    val before = ChatGptSignIn.load(app)!!.refresh
                    rule.onAllNodesWithText("\u21bb Refresh")[0].performClick()
                    rule.waitLetting { ChatGptSignIn.load(app)!!.refresh != before && rule.onAllNodesWithText("Loading…").fetchSemanticsNodes().isEmpty() }
                }
                refreshList()
                // …and one the service refuses, while its refresh token is still good…
                val far = System.currentTimeMillis() + 3_600_000
                scenario.onActivity { it.vm.tokens = ChatGptSignIn.Tokens("refused", ChatGptSignIn.load(app)!!.refresh, far, "acct-local") }
                refreshList()
                rule.onNodeWithText("Not allowed", substring = true).assertDoesNotExist()
                // …and when the service refuses the refresh token too, the list says why.
                scenario.onActivity { it.vm.tokens = ChatGptSignIn.Tokens("refused", "spent", far, "acct-local") }
                rule.onAllNodesWithText("\u21bb Refresh")[0].performClick()
                rule.waitForText("GPT's sign-in has ended.")

                rule.onNodeWithText("Sign out").performClick()
                rule.waitForText("Not signed in", substring = false)
                assertNull(ChatGptSignIn.load(app))
            }
        } }
    }
}
