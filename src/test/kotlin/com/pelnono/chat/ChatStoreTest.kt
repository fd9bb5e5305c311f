/*
 * Checks ChatStore against the Robolectric app's files. It covers which chats save writes, how a
 * raw copy from the PC is ordered against saves already queued, and how a saved chat comes back
 * through list, load, search and countHits. Saves are written on a worker queue, so each test
 * polls the list through listWhen instead of reading right after save. A later save becoming
 * visible is also how a test knows that earlier queued work has finished.
 */
package com.pelnono.chat

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChatStoreTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Fills in SavedMsg with a blank model and no error, pictures, sources or notice, so each test
     * names only the fields it checks.
     */
    private fun msg(id: String, role: String, text: String, time: Long, model: String = "", error: Boolean = false,
                    notice: Boolean = false, images: List<String> = emptyList(), sources: List<Source> = emptyList()) =
        SavedMsg(id, role, text, time, model, error, images, sources, notice = notice)

    /** Saves run on a worker queue; wait until the list shows what is asked for. */
    private fun listWhen(ok: (List<ChatSummary>) -> Boolean): List<ChatSummary> {
        // Polls up to 100 times, 50 ms apart, about five seconds in all, and returns as soon as ok
        // holds. After that it returns the last list anyway, so the caller's assertion reports
        // what was there.
        repeat(100) { ChatStore.list(ctx).let { if (ok(it)) return it }; Thread.sleep(50) }
        return ChatStore.list(ctx)
    }

    @Test
    fun saveKeepsChatsWithAUserTurnOrAName() {
        // Only a reply and no name: nothing is written.
        ChatStore.save(ctx, "orphan", 1L, listOf(msg("a", "assistant", "hi", 5L)))
        // A chat renamed before anyone wrote in it is kept by its name alone.
        val before = System.currentTimeMillis()
        // An empty message list with a custom title. updatedAt is later checked to be no earlier
        // than the clock reading taken just before, so it is not the createdAt value of 2.
        ChatStore.save(ctx, "named", 2L, emptyList(), customTitle = "Trip plans")
        val list = listWhen { l -> l.any { it.id == "named" } }
        val named = list.single { it.id == "named" }
        assertEquals("Trip plans", named.title)
        assertTrue(named.updatedAt >= before)
        // The orphan checks are meaningful only once named is listed, since orphan's save was
        // queued before it.
        assertTrue(list.none { it.id == "orphan" })
        assertNull(ChatStore.load(ctx, "orphan"))
        assertEquals("Trip plans", ChatStore.customTitle(ctx, "named"))
    }

    @Test
    fun aReceivedChatLandsAfterTheSaveQueuedBeforeIt() {
        // The phone's own save of R is still writing its pictures when the PC's newer copy comes in.
        val big = android.util.Base64.encodeToString(ByteArray(1 shl 20), android.util.Base64.NO_WRAP)
        // Twenty messages, each carrying a 1 MiB zero-filled picture, make this save slow, so
        // writeRaw below arrives while it is still pending.
        ChatStore.save(ctx, "R", 1L, (0 until 20).map { msg("u$it", "user", "old $it", 10L + it, images = listOf(big)) })
        ChatStore.writeRaw(ctx, "R", JSONObject().put("id", "R").put("title", "From the PC").put("createdAt", 1).put("updatedAt", 500)
            .put("messages", JSONArray().put(JSONObject().put("id", "n1").put("role", "user").put("text", "newer").put("time", 500))))
        // This save is queued after writeRaw. Once it shows in the list, both earlier writes are
        // done, and R must then hold only the PC's message.
        ChatStore.save(ctx, "after", 2L, listOf(msg("x", "user", "x", 1L)))
        listWhen { l -> l.any { it.id == "after" } }
        assertEquals(listOf("newer"), ChatStore.load(ctx, "R")!!.second.map { it.text })
    }

    @Test
    fun savedChatIsListedSearchedAndLoadedBack() {
        val png = android.util.Base64.encodeToString(byteArrayOf(1, 2, 3), android.util.Base64.NO_WRAP)
        ChatStore.save(ctx, "c1", 100L, listOf(
            msg("m0", "marker", "gpt-4o", 100L, model = "gpt-4o"),
            msg("m1", "user", "Where is Lisbon?\nsecond line", 1_000L, images = listOf(png)),
            msg("m2", "assistant", "Lisbon is in Portugal.", 2_000L, model = "gpt-4o",
                sources = listOf(Source("Wiki", "https://w.example/lisbon"))),
            // Notices and errors don't make the chat newer.
            msg("m3", "assistant", "Couldn't reach", 9_000L, model = "gpt-4o", error = true),
            msg("m4", "assistant", "note", 9_500L, notice = true),
        ), agents = listOf("gpt-4o"))
        val c = listWhen { l -> l.any { it.id == "c1" } }.single { it.id == "c1" }
        // The title is the first line of the first user message.
        assertEquals("Where is Lisbon?", c.title)
        // updatedAt is 2,000, from m2. The error m3 at 9,000 and the notice m4 at 9,500 are passed
        // over.
        assertEquals(2_000L, c.updatedAt)
        // Five messages were saved, but the count is 4, so one of them is not counted.
        assertEquals(4, c.count)
        assertEquals("gpt-4o", c.model)

        val (created, msgs) = ChatStore.load(ctx, "c1")!!
        assertEquals(100L, created)
        assertEquals(listOf("m0", "m1", "m2", "m3", "m4"), msgs.map { it.id })
        assertEquals(listOf(png), msgs[1].images)
        assertEquals("https://w.example/lisbon", msgs[2].sources.single().url)
        assertTrue(msgs[3].error && msgs[4].notice)

        // Case aside, user and assistant text only, inside the time window.
        assertEquals(listOf(2_000L, 1_000L), ChatStore.search(ctx, "LISBON", null, null).map { it.time })
        // The window from 1,500 to 3,000 keeps only m2 at 2,000.
        assertEquals(1, ChatStore.search(ctx, "lisbon", 1_500L, 3_000L).size)
        // The marker's text is "gpt-4o", yet nothing matches it, because only user and assistant
        // text is searched.
        assertTrue(ChatStore.search(ctx, "gpt-4o", null, null).isEmpty())
        // A blank query gives no hits instead of matching every message.
        assertTrue(ChatStore.search(ctx, "  ", null, null).isEmpty())
        // countHits gives a count per chat; c1 has two messages that mention Lisbon.
        assertEquals(2, ChatStore.countHits(ctx, "lisbon").single { it.id == "c1" }.count)
    }
}
