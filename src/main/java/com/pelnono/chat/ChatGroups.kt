package com.pelnono.chat

import androidx.compose.ui.graphics.Color

/** Family for the filter-bar chip / group-header icon. */
fun chatBrand(model: String): String {
    val m = model.lowercase()
    val name = m.substringAfterLast('/')
    return when {
        // Ollama models reached through a PC or by a bare tag
        m.startsWith("ollama/") || m.startsWith("@") || (name.contains(":") && !m.contains("/")) ->
            "Ollama Remote"
        LocalLlm.byId(model) != null -> "Ollama Mobile"
        name.startsWith("gpt") || name.startsWith("chatgpt") ||
            name.startsWith("o1") || name.startsWith("o3") || name.startsWith("o4") -> "GPT Mobile"
        else -> "Other Chats"
    }
}

/** False for the closed services (Claude, Cursor, ChatGPT, Codex, GPT-5, OpenAI). */
fun isOpenModel(model: String): Boolean {
    // Drops the "@pc/" prefix so a PC-routed id is judged by its model part, e.g. "@box/claude-x"
    // gives false.
    val m = (if (model.startsWith("@")) model.substringAfter('/') else model).lowercase()
    return listOf("claude", "cursor/", "chatgpt/", "codex", "gpt-5", "openai/").none { m.startsWith(it) }
}

/** Returns the model id unchanged. */
fun oneAgent(model: String): String = model

/**
 * Turns a raw Ollama model name such as "qwen3:8b" into a readable one ("Qwen 3 8B"),
 * using the known family names where there is one.
 */
fun ollamaName(raw: String): String {
    // Tag is empty when there is no ':'; "qwen3:8b" gives "qwen3" and "8b".
    val (segment, tag) = raw.substringBefore(':') to raw.substringAfter(':', "")
    val families = mapOf(
        "qwen" to "Qwen", "llama" to "Llama", "deepseek" to "DeepSeek", "gemma" to "Gemma",
        "mistral" to "Mistral", "mixtral" to "Mixtral", "phi" to "Phi", "gpt" to "GPT",
        "codellama" to "Code Llama", "llava" to "LLaVA", "granite" to "Granite",
        "nomic" to "Nomic", "smollm" to "SmolLM", "olmo" to "OLMo", "starcoder" to "StarCoder",
        "kimi" to "Kimi", "glm" to "GLM")
    val words = segment.split('-', '_').filter { it.isNotEmpty() }.flatMapIndexed { i, w ->
        val m = Regex("^([a-z]+)([0-9][0-9.]*)?(.*)$").find(w.lowercase())
        if (i == 0 && m != null) {
            val family = families[m.groupValues[1]] ?: m.groupValues[1].replaceFirstChar { it.uppercase() }
            listOfNotNull(family, m.groupValues[2].ifEmpty { null },
                m.groupValues[3].ifEmpty { null }?.uppercase())
        } else listOf(if (w.length > 3 && !w.any { it.isDigit() }) w.replaceFirstChar { it.uppercase() }
            else w.uppercase())
    }
    val size = when {
        tag.isEmpty() || tag == "latest" -> ""
        tag == "cloud" -> " (cloud)"
        // Size tags such as "8b" or "1.5b" are upper-cased; other tags are kept as they are, and
        // "latest" is dropped.
        tag.matches(Regex("^[0-9.]+[bmk]$", RegexOption.IGNORE_CASE)) -> " ${tag.uppercase()}"
        else -> " $tag"
    }
    return words.joinToString(" ") + size
}

/** Short display name for a model id; Ollama tags go through [ollamaName]. */
fun prettyModelName(model: String): String = ChatGptSignIn.label(model)
    ?: if (model.contains(':')) ollamaName(model.substringAfterLast('/'))
    else model.substringAfterLast('/')

fun remoteModelName(model: String): String {
    // The PC key is the text between '@' and the first '/', lowercased; an unknown key leaves the
    // label without a PC name.
    val pc = model.removePrefix("@").substringBefore('/').lowercase()
    var label = model.substringAfter('/')
    if (':' in label) label = ollamaName(label.substringAfterLast('/'))
    return PcNames.byUrl[pc]?.let { "$label · $it" } ?: label
}


/** A model on this phone or on a PC. */
fun isMachineModel(model: String): Boolean {
    // The '#' suffix is ignored. A bare tag counts, but "vendor/x:y" does not.
    val m = model.substringBefore('#')
    return m.startsWith("@") || m.startsWith("ollama/") || (':' in m && '/' !in m)
}

/** The agent name alone, for when the family chip already names the brand. */
fun agentName(model: String): String = when {
    model.startsWith("@") -> remoteModelName(model.substringBefore('#')) +
        if (model.contains('#')) " ${model.substringAfter('#')}" else ""
    model.contains('#') -> "${agentName(model.substringBefore('#'))} ${model.substringAfter('#')}"
    model.startsWith("ollama/") -> ollamaName(model.removePrefix("ollama/"))
    else -> ChatGptSignIn.label(model) ?: model
}

/** Name shown on a reply, e.g. 'gpt-4o' -> 'GPT 4o'. */
fun replyName(model: String): String = when {
    // The '#' suffix follows the name
    '#' in model -> "${replyName(model.substringBefore('#'))} ${model.substringAfter('#')}"
    // Machine models use the agent name
    model.startsWith("@") || model.startsWith("ollama/") || ':' in model ->
        agentName(model)
    else -> ChatGptSignIn.label(model)
        ?: LocalLlm.byId(model)?.title
        ?: run {
            val name = model.substringAfterLast('/')
            if (name.isBlank()) "Assistant"
            else {
                // "Other Chats" becomes "Other", so an unknown brand keeps the raw name.
                val brand = chatBrand(model).removeSuffix(" Chats").removeSuffix(" Mobile")
                val rest = name.replace(Regex("^(chatgpt|gpt)[-_ ]?", RegexOption.IGNORE_CASE), "")
                // "gpt-4o" gives "GPT 4o"; when no gpt prefix is stripped ("o3-mini"), the name is
                // kept.
                if (rest != name && brand != "Other") "$brand ${rest.replace('-', ' ')}".trim()
                else name
            }
        }
}

fun brandIcon(brand: String): Int = when (brand) {
    "GPT Mobile" -> R.drawable.ic_gpt
    "Ollama Mobile", "Ollama Remote" -> R.drawable.ic_llama
    "Mixed Chats" -> R.drawable.ic_mixed
    else -> R.drawable.ic_flame
}

/**
 * Chats with count 0 are left out. Groups are ordered by their newest chat, and the chats in a
 * group newest first.
 */
fun groupChats(chats: List<ChatSummary>): List<Pair<String, List<ChatSummary>>> =
    chats.filter { it.count > 0 }
        // Chats with more than one model get a group of their own
        .groupBy { if (it.mixed) "Mixed Chats" else chatBrand(it.model) }
        .map { (brand, list) -> brand to list.sortedByDescending { it.updatedAt } }
        .sortedByDescending { (_, list) -> list.firstOrNull()?.updatedAt ?: 0L }

/**
 * Strength for a chat by the age of its last activity.
 * Older chats keep a floor of 0.75.
 */
fun chatHeat(lastActivity: Long): Float {
    // A future timestamp gives a negative age and so full strength.
    val age = System.currentTimeMillis() - lastActivity
    return when {
        age < 5 * 60_000L -> 1.0f      // active — full warmth
        age < 15 * 60_000L -> 0.90f    // within 15 minutes — just under full
        else -> 0.75f                   // older
    }
}

/**
 * Tint per brand. In light mode a pale tint would vanish on the light surfaces,
 * so it is replaced by a dark grey.
 */
fun brandTint(brand: String): Color = brandTintDark(brand).let {
    // Both dark tints have every channel above 0.6, so in light mode each becomes the grey.
    if (!Appearance.dark && it.red > 0.6f && it.green > 0.6f && it.blue > 0.6f)
        Color(0xFF3C4043) else it
}

private fun brandTintDark(brand: String): Color = when (brand) {
    "Ollama Mobile", "Ollama Remote" -> Color(0xFFA8ADB6)
    else -> Color(0xFFE8EAED)
}

/** Whether pictures can be sent to this model. Vision models can; the listed
 * text-only families and Ollama tags can't; any other model is assumed to. */
fun seesPictures(model: String): Boolean {
    // "-vl" or "vision" overrides the list, so "qwen2.5-vl" can see pictures but "qwen3:8b"
    // cannot.
    val m = model.lowercase().substringAfterLast('/')
    return m.contains("-vl") || m.contains("vision") ||
        !(m.startsWith("deepseek") || m.startsWith("kimi") || m.startsWith("moonshot") ||
            m.startsWith("llama") || m.startsWith("qwen") || m.startsWith("phi") ||
            ':' in m)
}
