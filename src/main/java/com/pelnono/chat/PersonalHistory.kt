package com.pelnono.chat

import android.content.Context
import android.content.SharedPreferences

/** What Ember remembers about the user: short notes the agent keeps up to date from recent
 *  turns, added to every system prompt. Kept on the phone ([load] at start). */
object PersonalHistory {
    private const val MAX = 4000
    private var prefs: SharedPreferences? = null
    @Volatile private var notes = ""

    fun load(ctx: Context) {
        prefs = ctx.getSharedPreferences("personal_history", Context.MODE_PRIVATE)
        notes = prefs?.getString("notes", "") ?: ""
    }

    private fun keep(text: String) {
        notes = text.trim().take(MAX)
        prefs?.edit()?.putString("notes", notes)?.apply()
    }

    /** "Remember that …" is noted at once, without waiting for the next update. */
    fun rememberIfAsked(text: String) {
        val m = Regex("^\\s*(?:please\\s+)?remember(?:\\s+that)?[:,]?\\s+(.+)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(text) ?: return
        val fact = m.groupValues[1].trim().removeSuffix(".").replace(Regex("\\s+"), " ")
        if (fact.isNotBlank()) keep(notes + "\n- " + fact)
    }

    /** The request that folds [recent] turns into the notes. */
    fun updatePrompt(recent: String): String =
        "You keep short private notes about the user of a chat app, so later chats can be more helpful.\n\n" +
        "The notes so far:\n" + notes.ifBlank { "(none yet)" } + "\n\n" +
        "A recent conversation (Them = the user):\n" + recent + "\n\n" +
        "Write the notes again: keep what still holds, add lasting facts about the user (name, work, " +
        "places, interests, preferences, plans) and drop what this conversation shows is wrong. " +
        "Nothing about the agents, nothing passing or private like passwords. " +
        "One short line per fact, starting with \"- \", at most 30 lines. Answer with the notes only."

    /** The model's whole answer to [updatePrompt]; an empty one leaves the notes as they are. */
    fun take(notes: String) {
        val lines = notes.lines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("```") }
        if (lines.isEmpty()) return
        keep(lines.joinToString("\n"))
    }

    /** Appended to the system prompt; empty while nothing is known. */
    fun forPrompt(): String = notes.let {
        if (it.isBlank()) "" else
            " What you know about the user from earlier chats (use it when it helps, don't recite it):\n$it"
    }
}
