package com.pelnono.chat

/** Ask the model to fold [recent] into the personal notes, and hand its whole answer to
 *  [PersonalHistory] once the request succeeds (no chat bubble). */
suspend fun learnAboutYouSuspend(recent: String, provider: Provider, model: ChatViewModel, modelName: String) {
    val notes = StringBuilder()
    val req = listOf(ChatApi.Msg("user", PersonalHistory.updatePrompt(recent)))
    // Any failure, even partway through streaming, skips take, so partial notes are never handed
    // over.
    runCatching {
        when (provider) {
            // LOCAL sends nothing yet still succeeds, so take gets empty notes.
            Provider.LOCAL -> {}
            Provider.DESKTOP -> {
                val (base, key, m) = model.desktopRoute(modelName)
                OpenAiCompat.stream(base, key, m, req) { notes.append(it) }
            }
            Provider.CHATGPT -> model.streamChatGpt(modelName, req, notes, { notes.append(it) }) {}
        }
    }.onSuccess { PersonalHistory.take(notes.toString()) }
}
