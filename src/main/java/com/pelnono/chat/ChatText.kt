package com.pelnono.chat

import android.content.Context
import android.os.Environment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Plain-text copies of the chats, one file per chat in Documents/Ember/Chats, readable
 *  without the app. */
object ChatText {
    private fun folder(): File = File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_DOCUMENTS), "Ember/Chats")

    fun write(ctx: Context, chatId: String, title: String, msgs: List<SavedMsg>) {
        runCatching {
            val dir = folder().apply { mkdirs() }
            // The id ends the name, so a renamed chat replaces its old copy.
            val tail = " ($chatId).txt"
            dir.listFiles { f -> f.name.endsWith(tail) }?.forEach { it.delete() }
            val name = title.replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), " ").trim().take(60).ifBlank { "Chat" }
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT)
            val text = buildString {
                append(title).append("\n")
                for (m in msgs) {
                    if (m.role != "user" && m.role != "assistant") continue
                    val who = if (m.role == "user") tr("Me") else replyName(m.model)
                    append("\n[").append(time.format(Date(m.time))).append("] ").append(who).append(":\n")
                    append(m.text.trim()).append("\n")
                    if (m.images.isNotEmpty()) append("\uD83D\uDDBC \u00d7").append(m.images.size).append("\n")
                    for (src in m.sources) append("  ").append(src.title).append(" — ").append(src.url).append("\n")
                }
            }
            File(dir, name + tail).writeText(text)
        }
    }
}
