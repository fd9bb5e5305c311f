package com.pelnono.chat

import android.content.Context
import android.content.SharedPreferences
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.json.JSONArray

/**
 * On-device voices for the agents. Each agent is handed its own installed
 * voice, kept apart from the ones the others already use, and the choice
 * is remembered. A player can pick a different one. Lead is never handed
 * one: it stays on the engine's default.
 */
object AgentVoices {

    private const val PREFS = "agent_voices"
    private const val KNOWN = "known"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Agents seen so far, in order of first appearance. */
    fun known(ctx: Context): List<String> = runCatching {
        // Missing or unreadable JSON yields an empty list rather than an error.
        val a = JSONArray(prefs(ctx).getString(KNOWN, "[]"))
        (0 until a.length()).map { a.getString(it) }
    }.getOrDefault(emptyList())

    private fun remember(ctx: Context, agent: String) {
        val all = known(ctx)
        // Skipping duplicates keeps the list in order of first appearance.
        if (agent in all) return
        prefs(ctx).edit().putString(KNOWN, JSONArray(all + agent).toString()).apply()
    }

    /** Lead keeps the engine's default voice. */
    private fun isLead(agent: String) = agent.startsWith("GPT")

    /** Google voices we can actually use: this language, present on the device. */
    fun googleVoices(tts: TextToSpeech?): List<Voice> = runCatching {
        // Only the language is compared, so every regional accent of it qualifies.
        val lang = Locale.getDefault().language
        (tts?.voices ?: emptySet())
            .filter { it.locale.language == lang && !it.isNetworkConnectionRequired }
            .filter { "notInstalled" !in (it.features ?: emptySet()) }
            .sortedBy { it.name }
    }.getOrDefault(emptyList())

    /**
     * The Google voice this agent should speak with: the one picked or
     * handed out before, else the first voice nobody else holds. Null for
     * Lead without a pick, which keeps the default.
     */
    fun googleFor(ctx: Context, tts: TextToSpeech?, agent: String): Voice? {
        remember(ctx, agent)
        val voices = googleVoices(tts)
        val p = prefs(ctx)
        // A stored name wins, even for Lead. If that voice is no longer installed, a new one is
        // handed out and overwrites it.
        p.getString("google:$agent", null)
            ?.let { name -> voices.firstOrNull { it.name == name } }
            ?.let { return it }
        if (isLead(agent) || voices.isEmpty()) return null

        // The engine default counts as taken, so no agent sounds like Lead.
        val leadName = runCatching { tts?.defaultVoice?.name }.getOrNull()
        // This agent's own entry is left out so it can't block itself.
        val taken = known(ctx).filter { it != agent }
            .mapNotNull { p.getString("google:$it", null) }
            .toSet() + listOfNotNull(leadName)

        // Round-robin across countries, so agents in turn get different accents.
        val ranked = voices.groupBy { it.locale.country }.values
        // Not empty here: the empty case returned above, so maxOf cannot throw.
        val max = ranked.maxOf { it.size }
        // Groups US [a, b] and GB [c] give the order a, c, b. When every voice is taken the result
        // is null and nothing is saved.
        return (0 until max)
            .flatMap { i -> ranked.mapNotNull { it.getOrNull(i) } }
            .firstOrNull { it.name !in taken }
            ?.also { p.edit().putString("google:$agent", it.name).apply() }
    }

    /**
     * The name is not checked; googleFor ignores it if no installed voice matches.
     */
    fun chooseGoogle(ctx: Context, agent: String, name: String) {
        remember(ctx, agent)
        prefs(ctx).edit().putString("google:$agent", name).apply()
    }

    fun googleChosen(ctx: Context, agent: String): String? =
        prefs(ctx).getString("google:$agent", null)

    /** A label a listener can tell apart by ear: accent plus variant. */
    fun googleLabel(v: Voice, all: List<Voice>): String {
        // Two US voices become "United States 1" and "United States 2", numbered by their position
        // in all.
        val accent = v.locale.displayCountry.ifBlank { v.locale.displayLanguage }
        val same = all.filter { it.locale.country == v.locale.country }
        return if (same.size > 1) "$accent ${same.indexOf(v) + 1}" else accent
    }

}
