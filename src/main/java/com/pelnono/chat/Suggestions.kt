package com.pelnono.chat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Ask the agent that just answered for three short messages the user might send next, and show
 *  them (and keep them) under the reply. A failure leaves no suggestions. */
suspend fun askForSuggestionsSuspend(asked: String, answered: String, model: ChatViewModel, pr: Provider, modelName: String) {
    val req = listOf(ChatApi.Msg("user",
        "The user asked:\n" + asked.take(1500) + "\n\nThe answer was:\n" + answered.take(3000) + "\n\n" +
        "Write three short follow-up messages the user might send next, in the user's language, " +
        "each under 12 words. Answer with exactly three lines and nothing else."))
    val sb = StringBuilder()
    runCatching {
        when (pr) {
            // The on-phone model is left alone, as learnAboutYou does.
            Provider.LOCAL -> return
            Provider.DESKTOP -> {
                val (base, key, m) = model.desktopRoute(modelName)
                OpenAiCompat.stream(base, key, m, req) { sb.append(it) }
            }
            Provider.CHATGPT -> model.streamChatGpt(modelName, req, sb, { sb.append(it) }, {})
        }
    }.onFailure { return }
    val lines = sb.lines()
        // Numbering, bullets and quotes are dropped: "1. “How?”" becomes "How?".
        .map { it.trim().replace(Regex("^(\\d+[.)]|[-*•])\\s*"), "").trim('"', '“', '”', ' ') }
        .filter { it.isNotBlank() }
        .take(3)
    if (lines.isEmpty()) return
    model.settings.setSuggestions(lines)
    withContext(Dispatchers.Main) { model.suggestions = lines }
}
