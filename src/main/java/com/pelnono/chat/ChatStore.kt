package com.pelnono.chat

import android.content.Context
import android.util.Base64
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object ChatStore {

    // How many bytes of pictures a single chat may carry inline in rawWithImages.
    private const val PICTURE_BUDGET = 3 * 1024 * 1024

    // Above this a chat file is never read into memory for carrying pictures.
    private const val TOO_BIG = 8 * 1024 * 1024

    // Saves replace the whole file from a full message snapshot, so two saves
    // running at once could write older data over newer. One worker queue runs
    // them strictly in the order they were requested.
    private val writer = Executors.newSingleThreadExecutor()

    private fun dir(ctx: Context): File {
        val d = File(ctx.filesDir, "chats")
        // The folder is created on every call, so callers can write into it straight away.
        d.mkdirs(); return d
    }

    /**
     * This returns before anything is written. Errors inside the queued work are swallowed, so
     * callers learn nothing of a failed save.
     */
    fun save(ctx: Context, chatId: String, createdAt: Long, msgs: List<SavedMsg>, customTitle: String = "", agents: List<String> = emptyList()) {
        // A chat with no 'user' message that nobody named gets no file; a name
        // alone is enough to keep it.
        if (msgs.none { it.role == "user" } && customTitle.isBlank()) return
        // Queued on the single worker. The file is replaced by renaming a
        // finished temp copy into place, so a save lands whole or not at all.
        writer.execute {
        try {
            val dirPath = File(dir(ctx), chatId)
            val arr = JSONArray()
            for (m in msgs) {
                val imgs = JSONArray()
                m.images.forEachIndexed { i, b64 ->
                    val file = "${m.id}_$i.img"
                    // Only write a picture once; the file's presence is the
                    // record that it was already saved.
                    val f = File(dirPath, file)
                    // Picture files are named by message id and index, so a later save of the same
                    // message reuses the file already on disk.
                    if (!f.exists()) {
                        dirPath.mkdirs()
                        f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
                    }
                    imgs.put(file)
                }
                arr.put(JSONObject().put("id", m.id).put("role", m.role).put("text", m.text)
                    .put("time", m.time).put("model", m.model).put("error", m.error)
                    .put("images", imgs).put("searched", m.searched).put("notice", m.notice).put("step", m.step).put("details", JSONArray(m.details)).put("sizes", JSONArray(m.sizes))
                    .put("sources", JSONArray().apply {
                        for (s in m.sources) put(JSONObject().put("title", s.title).put("url", s.url))
                    }))
            }
            val firstUser = msgs.firstOrNull { it.role == "user" }
            val lastReply = msgs.lastOrNull { it.role == "assistant" && !it.error }
            // The chat ages by its last real turn, so a notice or an error does
            // not move it in the list.
            val updatedAt = msgs.filter { (it.role == "user" || it.role == "assistant") && !it.notice && !it.error }
                .maxOfOrNull { it.time } ?: msgs.maxOfOrNull { it.time } ?: System.currentTimeMillis()
            // A chosen name, else the opening line of the first user message.
            val title = customTitle.takeUnless { it.isBlank() }
                ?: firstUser?.text?.lineSequence()?.firstOrNull()?.take(60)?.takeUnless { it.isBlank() }
                ?: "Picture"
            // The agent whose answers appear most often, ties going to the one
            // that answered last; failed replies are not counted.
            val counts = msgs.filter { it.role == "assistant" && !it.error && it.model.isNotBlank() }
                .groupingBy { oneAgent(it.model) }.eachCount()
            // Entries are ordered by count first. Only a tie looks at the index of the agent's
            // last message; for example, A=2 and B=2 with B last seen at index 7 and A at 5 gives
            // B.
            val mainModel = counts.maxWithOrNull(compareBy({ it.value }, { e ->
                msgs.indexOfLast { oneAgent(it.model) == e.key }
            }))?.key
                ?: lastReply?.model?.takeIf { it.isNotBlank() }
                ?: attempted(msgs, agents)
            // mixed is true when more than one distinct agent appears across assistant messages
            // with a model (failed ones included) and the chosen agents.
            val chat = JSONObject().put("id", chatId).put("createdAt", createdAt)
                .put("updatedAt", updatedAt)
                .put("title", title)
                .put("customTitle", customTitle)
                // The last agent to answer without an error.
                .put("model", lastReply?.model ?: "")
                .put("mainModel", mainModel)
                // The last reply's text on one line, shown under the title.
                .put("preview", Regex("\\s+").replace(lastReply?.text ?: "", " ").take(90))
                .put("mixed", (msgs.filter { it.role == "assistant" && it.model.isNotBlank() }
                    .map { it.model } + agents.filter { it.isNotBlank() }).map { oneAgent(it) }.distinct().size > 1)
                .put("agents", JSONArray(agents))
                .put("messages", arr)
            val tmp = File(dir(ctx), "$chatId.json.tmp")
            tmp.writeText(chat.toString())
            // The temp file sits in the same folder as the target, so the rename stays on one
            // filesystem and replaces the old file in one step.
            tmp.renameTo(File(dir(ctx), "$chatId.json"))
            if (ProviderSettings(ctx).keepTextCopies)
                ChatText.write(ctx, chatId, chat.optString("title"), msgs)
        } catch (_: Throwable) { }
        } // writer.execute
    }

    // Which agent a chat belongs to when no reply counted: the last assistant
    // message with a model, else the first chosen agent.
    private fun attempted(msgs: List<SavedMsg>, agents: List<String>): String =
        msgs.lastOrNull { it.role == "assistant" && it.model.isNotBlank() }?.model
            ?: agents.firstOrNull { it.isNotBlank() } ?: ""

    // The same rule, read from a stored chat file.
    private fun attempted(j: JSONObject): String {
        val m = j.optJSONArray("messages") ?: JSONArray()
        // The scan runs from the last message backwards.
        val asked = (m.length() - 1 downTo 0).map { m.getJSONObject(it) }
            .firstOrNull { it.optString("role") == "assistant" && it.optString("model").isNotBlank() }
            ?.optString("model")
        val a = j.optJSONArray("agents") ?: JSONArray()
        return asked ?: (0 until a.length()).map { a.optString(it) }.firstOrNull { it.isNotBlank() } ?: ""
    }

    // A picture named in a chat file, or null when the name leads outside the
    // chat's own image folder.
    private fun imageFile(dirPath: File, name: String): File? {
        val f = File(dirPath, name)
        // The trailing separator keeps a sibling folder with a longer name from passing, such as
        // "abc2/x.img" when the folder is "abc". canonicalPath resolves ".." and links first, so
        // "../x.img" is rejected too.
        val base = dirPath.canonicalPath + File.separator
        return f.takeIf { it.canonicalPath.startsWith(base) }
    }

    /**
     * The ".json" suffix filter leaves out the "$chatId.json.tmp" copies, so a half-written save
     * is never listed or searched.
     */
    private fun chatFiles(ctx: Context): Array<File> =
        dir(ctx).listFiles { f -> f.name.endsWith(".json") } ?: emptyArray()

    fun list(ctx: Context): List<ChatSummary> = chatFiles(ctx).mapNotNull { f ->
        runCatching {
            val j = JSONObject(f.readText())
            val m = j.optJSONArray("messages")
            // Messages with role "marker" are not counted in the summary's message count.
            val count = if (m == null) 0 else (0 until m.length())
                .count { m.getJSONObject(it).optString("role") != "marker" }
            ChatSummary(j.getString("id"), j.optString("title", "Chat"),
                j.optLong("createdAt"),
                j.optLong("updatedAt"),
                // Files without mainModel fall back to model, then to the
                // agent that was asked.
                j.optString("mainModel").ifBlank { j.optString("model") }
                    .ifBlank { attempted(j) },
                j.optString("preview"), count, j.optBoolean("mixed"))
        }.getOrNull()
    }.sortedByDescending { it.updatedAt }   // order by the last real turn

    // Every stored chat whose text holds the query, and how many messages in it
    // do. Matches literally, case aside.
    fun countHits(ctx: Context, query: String): List<ChatHits> {
        val q = query.trim().lowercase()
        // A blank query returns nothing instead of matching every message.
        if (q.isEmpty()) return emptyList()
        val out = mutableListOf<ChatHits>()
        for (f in chatFiles(ctx)) {
            val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: continue
            val msgs = j.optJSONArray("messages") ?: continue
            // Counted per message that matched, not per occurrence.
            var hits = 0
            for (i in 0 until msgs.length()) {
                val m = msgs.getJSONObject(i)
                if (m.optString("role") != "user" && m.optString("role") != "assistant") continue
                if (m.optString("text").lowercase().contains(q)) hits++
            }
            if (hits > 0) out.add(
                ChatHits(j.getString("id"),
                    j.optString("customTitle").ifBlank { j.optString("title", "Chat") },
                    hits, j.optLong("updatedAt")),
            )
        }
        return out // left unsorted
    }

    // Every message whose text holds the query inside a time window, scanned
    // from the chat files on disk. Matching is literal and case-free.
    fun search(ctx: Context, query: String, from: Long?, to: Long?, limit: Int = 200): List<SearchHit> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return emptyList()
        val hits = mutableListOf<SearchHit>()
        for (f in chatFiles(ctx)) {
            val j = runCatching { JSONObject(f.readText()) }.getOrNull() ?: continue
            val title = j.optString("title", "Chat")
            val msgs = j.optJSONArray("messages") ?: continue
            for (i in 0 until msgs.length()) {
                val m = msgs.getJSONObject(i)
                // Only user and assistant messages are searched.
                if (m.optString("role") != "user" && m.optString("role") != "assistant") continue
                val at = m.optLong("time")
                if (from != null && at < from) continue
                if (to != null && at > to) continue
                val raw = m.optString("text")
                val text = raw.lowercase()
                val pos = text.indexOf(q)
                if (pos < 0) continue
                // A little of what surrounds the match, on one line.
                val start = maxOf(pos - 40, 0)
                // The snippet takes up to 40 characters before the match and 60 after it. A
                // 5-character match at 100 gives 60..165, cut at the text's ends.
                val end = minOf(pos + q.length + 60, raw.length)
                val snippet = buildString {
                    if (start > 0) append("\u2026")
                    append(raw.substring(start, end).replace(Regex("\\s+"), " "))
                    if (end < raw.length) append("\u2026")
                }
                hits.add(SearchHit(j.getString("id"), title, m.getString("id"), at, snippet))
            }
        }
        // Sorting comes before the limit, so the newest matching messages are the ones kept.
        return hits.sortedByDescending { it.time }.take(limit)
    }

    fun load(ctx: Context, chatId: String): Pair<Long, List<SavedMsg>>? = runCatching {
        val j = JSONObject(File(dir(ctx), "$chatId.json").readText())
        val dirPath = File(dir(ctx), chatId)
        val arr = j.getJSONArray("messages")
        val msgs = (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            val imgArr = m.optJSONArray("images") ?: JSONArray()
            val images = (0 until imgArr.length()).mapNotNull { k ->
                val f = imageFile(dirPath, imgArr.getString(k)) ?: return@mapNotNull null
                // Names whose file is gone are dropped, so the loaded list can be shorter than the
                // stored one.
                if (f.exists()) Base64.encodeToString(f.readBytes(), Base64.NO_WRAP) else null
            }
            val srcArr = m.optJSONArray("sources") ?: JSONArray()
            SavedMsg(m.getString("id"), m.getString("role"), m.optString("text"),
                m.optLong("time"), m.optString("model"), m.optBoolean("error"), images,
                (0 until srcArr.length()).map { k -> srcArr.getJSONObject(k).let { Source(it.optString("title"), it.optString("url")) } },
                searched = m.optBoolean("searched"),
                notice = m.optBoolean("notice"),
                step = m.optBoolean("step"),
                details = (m.optJSONArray("details") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } },
                sizes = (m.optJSONArray("sizes") ?: JSONArray()).let { a -> (0 until a.length()).map { a.optString(it) } })
        }
        j.optLong("createdAt") to msgs
    }.getOrNull()

    // A stored chat with its pictures attached as a base64 map under
    // "imageData", as far as PICTURE_BUDGET allows; pictures that do not fit
    // are left out.
    fun rawWithImages(ctx: Context, chatId: String): JSONObject? = runCatching {
        val file = File(dir(ctx), "$chatId.json")
        // A missing file reports length 0. readText then throws, and runCatching turns that into
        // null.
        if (file.length() > TOO_BIG) return@runCatching null
        val j = JSONObject(file.readText())
        val dirPath = File(dir(ctx), chatId)
        val carried = JSONObject()
        var room = PICTURE_BUDGET
        val msgs = j.optJSONArray("messages") ?: JSONArray()
        for (i in 0 until msgs.length()) {
            val names = msgs.getJSONObject(i).optJSONArray("images") ?: continue
            for (k in 0 until names.length()) {
                val name = names.getString(k)
                val f = imageFile(dirPath, name) ?: continue
                // Budget on the file sizes, before reading anything.
                if (!f.exists() || f.length() > room) continue
                // The cast cannot overflow: the file was just checked to be no larger than room,
                // which starts at 3 MiB. For example, with files of 2, 2 and 1 MiB, the first and
                // third are carried and the second is skipped. A later, smaller file can still fit
                // after a big one is skipped.
                room -= f.length().toInt()
                carried.put(name, Base64.encodeToString(f.readBytes(), Base64.NO_WRAP))
            }
        }
        if (carried.length() > 0) j.put("imageData", carried)
        j
    }.getOrNull()

    // A chat JSON received from elsewhere becomes a normal stored chat: attached
    // pictures are unpacked to this chat's own image folder and the sidecar key
    // is dropped, so the file has the same shape save() writes. It waits its turn on the save
    // queue, and a failure reaches the caller.
    fun writeRaw(ctx: Context, chatId: String, chat: JSONObject) {
        writer.submit<Unit> {
            val incomingImages = chat.optJSONObject("imageData")
            if (incomingImages != null) {
                val dirPath = File(dir(ctx), chatId).apply { mkdirs() }
                val names = incomingImages.keys()
                while (names.hasNext()) {
                    val name = names.next()
                    // A picture name must stay inside this chat's folder.
                    if (name.contains('/') || name.contains('\\')) continue
                    val f = File(dirPath, name)
                    // Pictures are write-once: a file already there is not
                    // decoded and written again.
                    if (!f.exists()) runCatching { f.writeBytes(Base64.decode(incomingImages.getString(name), Base64.DEFAULT)) }
                }
                // The sidecar is removed before writing, so the stored file never carries the
                // pictures twice.
                chat.remove("imageData")
            }
            // A picture list already stored here is kept when the incoming copy
            // of the same message lists fewer pictures.
            runCatching {
                // This maps message id to the non-empty picture list stored here. If there is no
                // local file, or it cannot be read, the incoming lists are written as they are.
                val mine = JSONObject(File(dir(ctx), "$chatId.json").readText())
                    .optJSONArray("messages")?.let { a ->
                        (0 until a.length()).mapNotNull { i ->
                            a.getJSONObject(i).let { m -> m.optJSONArray("images")?.takeIf { it.length() > 0 }?.let { m.optString("id") to it } }
                        }.toMap()
                    } ?: return@runCatching
                val theirs = chat.optJSONArray("messages") ?: return@runCatching
                for (i in 0 until theirs.length()) {
                    val m = theirs.getJSONObject(i)
                    val keep = mine[m.optString("id")] ?: continue
                    val have = m.optJSONArray("images")
                    // For example, 3 stored pictures against 1 incoming keeps the 3; an incoming
                    // message with no "images" key also keeps the stored list.
                    if (have == null || have.length() < keep.length())
                        m.put("images", keep)
                }
            }
            val tmp = File(dir(ctx), "$chatId.json.tmp")
            tmp.writeText(chat.toString())
            tmp.renameTo(File(dir(ctx), "$chatId.json"))
            // Same rule as save(): received chats get the text copy too.
            if (ProviderSettings(ctx).keepTextCopies)
                // The text copy is built from the file just written, so its pictures come from
                // this chat's folder.
                load(ctx, chatId)?.let { (_, msgs) -> ChatText.write(ctx, chatId, chat.optString("title"), msgs) }
        }.get()
    }

    fun customTitle(ctx: Context, chatId: String): String = runCatching {
        JSONObject(File(dir(ctx), "$chatId.json").readText()).optString("customTitle")
    }.getOrNull().orEmpty()

    // The agents chosen for this chat, stored apart from the messages.
    fun agents(ctx: Context, chatId: String): List<String> = runCatching {
        val a = JSONObject(File(dir(ctx), "$chatId.json").readText()).optJSONArray("agents") ?: JSONArray()
        (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
    }.getOrNull() ?: emptyList()

    /**
     * Deletion goes on the same queue as save(), so a save requested before it cannot write the
     * chat back after it is gone.
     */
    fun delete(ctx: Context, chatId: String) { writer.execute {
        File(dir(ctx), "$chatId.json").delete()
        File(dir(ctx), chatId).deleteRecursively()
    } }
}
