package com.pelnono.chat

import org.json.JSONObject

/** A web search run by the active PC, for the models that can't search on their own. */
object WebSearch {
    /** [context] is what the model reads before the question; [sources] are shown under the reply. */
    class Found(val context: String, val sources: List<Source>)

    /** Blocking; throws when the PC can't be reached or refuses. */
    fun run(s: ProviderSettings, query: String): Found {
        val a = pcJson(s, "/ember/search", JSONObject().put("query", query).put("count", 6), timeout = 45_000)
            .optJSONArray("results")
        val hits = (0 until (a?.length() ?: 0)).mapNotNull { a!!.optJSONObject(it) }
            .filter { it.optString("url").startsWith("http") }
        if (hits.isEmpty()) return Found("", emptyList())
        val context = buildString {
            append("Web search results for \"").append(query).append("\" (")
            append(java.text.DateFormat.getDateInstance().format(java.util.Date())).append("):\n")
            hits.forEachIndexed { i, h ->
                append("\n[").append(i + 1).append("] ").append(h.optString("title")).append(" — ").append(h.optString("url"))
                append("\n").append(h.optString("snippet").trim()).append("\n")
            }
            append("\nUse these results where they help, and say which one a fact comes from.")
        }
        return Found(context, hits.map { Source(it.optString("title").ifBlank { it.optString("url") }, it.optString("url")) })
    }
}
