package com.pelnono.chat

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the chat jobs rest on: the reply queue, group turns, group history, and list order. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun reply(model: String, text: String) = UiMsg("assistant", text, model = model)

    /** Runs the main looper (and gives background work time) until [done] holds, for at most 10 s. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(20)
        }
    }

    @Test
    fun aMessageSentWhileARunsIsQueuedAndSentAfterIt() {
        val vm = ChatViewModel(app)
        vm.busy = true
        vm.send("second")
        assertEquals(listOf("second"), vm.queued.map { it.text })
        assertTrue(vm.messages.none { it.role == "user" })
        vm.busy = false
        until { vm.messages.any { it.role == "user" } }
        assertTrue(vm.queued.isEmpty())
        assertEquals("second", vm.messages.last { it.role == "user" }.text)
    }

    @Test
    fun inTurnsTheAgentChosenFirstAnswersFirstThenTheOthers() {
        val vm = ChatViewModel(app)
        vm.selectModel(ModelChoice(Provider.DESKTOP, "alpha"))
        vm.alsoAsk += ModelChoice(Provider.DESKTOP, "beta")
        vm.together = false
        vm.chatFirst = "beta"
        vm.send("who goes first?")
        until { vm.messages.count { it.role == "assistant" } >= 2 }
        assertEquals(listOf("beta", "alpha"), vm.messages.filter { it.role == "assistant" }.map { it.model })
    }

    @Test
    fun groupChatsAndTheHistoryEachAgentReads() {
        val vm = ChatViewModel(app)
        vm.selectModel(ModelChoice(Provider.DESKTOP, "alpha"))
        vm.messages += listOf(UiMsg("marker", "alpha", model = "alpha"), UiMsg("user", "hi"), reply("alpha", "hello"),
            UiMsg("user", "and you?"), reply("beta", ""), reply("beta", "oops").apply { error = true })
        // A reply from another agent after a user turn is not a group yet, and a single agent's
        // history keeps the plain roles without markers, errors or empty placeholders.
        assertFalse(vm.isGroupChat())
        assertEquals(listOf("user", "assistant", "user"), vm.apiHistoryAs(5, "alpha").map { it.role })
        vm.messages += listOf(reply("beta", "me too"), reply("alpha", "fine"))
        assertTrue(vm.isGroupChat())

        // With another agent in the chat, each turn is labelled and the others' replies reach it
        // as lines said by them.
        vm.alsoAsk += ModelChoice(Provider.DESKTOP, "beta")
        assertTrue(vm.isGroupChat())
        val asBeta = vm.apiHistoryAs(vm.messages.lastIndex, "beta")
        assertEquals("system", asBeta.first().role)
        assertEquals("user", asBeta[2].role)
        assertTrue(asBeta[2].text.endsWith("said: hello"))
        assertEquals("assistant", asBeta[4].role)
        assertTrue(asBeta[4].text.endsWith("me too"))
    }

    @Test
    fun aChatMovedInItsBrandKeepsItsPlaceAcrossRestarts() {
        val vm = ChatViewModel(app)
        val chats = listOf("x", "y", "z").map { ChatSummary(it, it, 0, 0, "gpt-4o", "", 1) }
        BrandReorder(chats, vm, "GPT Mobile")(0, 2)
        assertEquals(listOf("y", "z", "x"), vm.inYourOrder("GPT Mobile", chats) { it.id }.map { it.id })
        // A later chat goes in front of the saved order, in a new session too.
        val withNew = chats + ChatSummary("w", "w", 0, 0, "gpt-4o", "", 1)
        assertEquals(listOf("w", "y", "z", "x"), ChatViewModel(app).inYourOrder("GPT Mobile", withNew) { it.id }.map { it.id })
    }
}
