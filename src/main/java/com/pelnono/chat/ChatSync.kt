package com.pelnono.chat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Carries the chats, with their pictures, and the pins between this phone and the active PC.
 * The PC merges what the phone sends with what it holds and answers with every chat the phone
 * lacks or holds in an older form, plus the merged pins.
 */
object ChatSync {
    /** When the last sync succeeded (ms), 0 before the first. */
    @Volatile var lastSynced = 0L
        private set

    /** Why the last sync failed, "" when it worked. */
    @Volatile var lastProblem = ""
        private set

    /** Set when a sync changed the pins; the reader resets it. */
    @Volatile var pinsChanged = false

    private fun book(ctx: Context) = ctx.getSharedPreferences("chat_sync", Context.MODE_PRIVATE)

    // What the chat list shows of a chat; when this differs from the last exchange, the chat
    // changed here and is sent again.
    private fun mark(c: ChatSummary) = "${c.updatedAt}|${c.count}|${c.title}|${c.preview}"

    private fun strings(a: JSONArray?): List<String> =
        if (a == null) emptyList() else (0 until a.length()).map { a.optString(it) }

    /** Sync once; returns the ids of the chats that changed on this phone. */
    fun run(ctx: Context): Set<String> {
        val changed = mutableSetOf<String>()
        val s = ProviderSettings(ctx)
        val book = book(ctx)
        try {
            val marks = JSONObject(book.getString("marks", "{}")!!)
            val revs = JSONObject(book.getString("revs", "{}")!!)
            val have = JSONObject()
            val out = JSONArray()
            var tooBig = false
            for (c in ChatStore.list(ctx)) {
                have.put(c.id, revs.optInt(c.id, 0))
                if (marks.optString(c.id) == mark(c)) continue
                val raw = ChatStore.rawWithImages(ctx, c.id)
                if (raw == null) tooBig = true else out.put(raw)
            }
            val pins = s.pinned()
            val base = book.getString("pins", null)
            val answer = pcJson(s, "/ember/chats/sync", JSONObject()
                .put("have", have).put("chats", out)
                .put("pins", JSONArray(pins)).put("pinsBase", base?.let { JSONArray(it) } ?: JSONObject.NULL),
                timeout = 120_000)

            val back = answer.optJSONArray("chats") ?: JSONArray()
            for (i in 0 until back.length()) {
                val chat = back.getJSONObject(i)
                val id = chat.optString("id")
                // An id is also a folder name: one that could lead elsewhere is not taken.
                if (id.isBlank() || '/' in id || '\\' in id || id.startsWith(".")) continue
                ChatStore.writeRaw(ctx, id, chat)
                changed += id
            }
            for (id in strings(answer.optJSONArray("deleted"))) {
                if (!have.has(id)) continue
                ChatStore.delete(ctx, id)
                changed += id
            }

            // Pins: the PC's merge replaces the local list.
            val merged = strings(answer.optJSONArray("pins"))
            for (p in merged) if (p !in pins) { s.setPinned(p, true); pinsChanged = true }
            for (p in pins) if (p !in merged) { s.setPinned(p, false); pinsChanged = true }

            // Everything exchanged now stands as the PC has it.
            val newRevs = answer.optJSONObject("revs") ?: JSONObject()
            val newMarks = JSONObject()
            for (c in ChatStore.list(ctx)) if (newRevs.has(c.id)) newMarks.put(c.id, mark(c))
            book.edit().putString("marks", newMarks.toString()).putString("revs", newRevs.toString())
                .putString("pins", JSONArray(merged).toString()).apply()
            lastSynced = System.currentTimeMillis()
            lastProblem = if (tooBig) "That chat is too big to carry between devices." else ""
        } catch (e: Throwable) {
            lastProblem = plainly(e, "Not synced")
        }
        return changed
    }
}
