package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// This file shows part 11 of the class ChatViewModel. This part holds the helpers that learn from
// and suggest on the chat, the picture drawing, the agent and ChatGPT streaming paths, the token
// refresh, and the cleanup when the model is cleared. The members listed below are declared in
// the other parts and are used here:
//   var tokens: ChatGptSignIn.Tokens?
//   val active: Provider
//   val activeModel: String
//   fun refreshModels(provider: Provider, force: Boolean, timeout: Long = 0L)
//   fun desktopRoute(model: String): Triple<String, String, String>
class ChatViewModel(application: Application) : AndroidViewModel(application) {

    internal var loginServer: ServerSocket? = null
    internal val main = Handler(Looper.getMainLooper())
    private var sessionId = UUID.randomUUID().toString()
    private val messages: SnapshotStateList<UiMsg> = mutableStateListOf()

    private fun learnAboutYou(pr: Provider, model: String) {
        // Keeps the last 12 user or agent turns that are neither blank nor errors, each cut to
        // 1500 characters, so at most about 18,000 characters.
        val recent = messages.filter { (it.role == "user" || it.role == "assistant") && it.text.isNotBlank() && !it.error }
            .takeLast(12).joinToString("\n") { (if (it.role == "user") "Them: " else "Agent: ") + it.text.take(1500) }
        if (recent.isBlank()) return
        viewModelScope.launch(Dispatchers.IO) { learnAboutYouSuspend(recent, pr, this@ChatViewModel, model) }
    }

    private fun askForSuggestions(pr: Provider, model: String, asked: String, answered: String) {
        viewModelScope.launch(Dispatchers.IO) { askForSuggestionsSuspend(asked, answered, this@ChatViewModel, pr, model) }
    }

    private fun drawPicture(prompt: String, onImage: (String) -> Unit) {
        // Blocks the calling thread. A null request stops here before any picture is made.
        val req1 = runBlocking { rememberedRequest(this@ChatViewModel, prompt) }
            ?: throw Exception("pictures are made by ComfyUI on one of your computers. Link a computer with Ember CLI and ComfyUI to make them.")
        runBlocking { makePictures(this@ChatViewModel, req1) }.forEach(onImage)
    }

    /** What the chat would answer with right now. */
    fun activeChoice() = ModelChoice(active, activeModel)

    /**
     * Replies through any provider. ChatGPT streams with its tools and
     * pictures, ON-PHONE answers plain from its local weights, and COMPUTER
     * answers through its OpenAI-compatible route; this direct path is
     * model-only.
     */
    fun askAgent(
        c: ModelChoice,
        history: List<ChatApi.Msg>,
        onImage: (String) -> Unit = {},
        onImageStart: () -> Unit = {},
        onAlive: () -> Unit = {},
        onDelta: (String) -> Unit,
    ) {
        // Collects what ChatGPT has already streamed, so a failed stream can tell whether a retry
        // would resend text the caller has seen.
        val sb = StringBuilder()
        when (c.provider) {
            Provider.CHATGPT -> streamChatGpt(
                c.model, history, sb,
                onDelta = { d -> sb.append(d); onDelta(d) },
                onImage = onImage,
                onImageStart = onImageStart,
                onAlive = onAlive,
            )

            // An unknown local model id returns without sending any delta.
            Provider.LOCAL -> LocalLlm.chat(getApplication(), LocalLlm.byId(c.model) ?: return, history) { onDelta(it) }

            Provider.DESKTOP -> {
                val (b, k, m) = desktopRoute(c.model)
                OpenAiCompat.stream(b, k, m, history) { onDelta(it) }
            }
        }
    }

    /**
     * Warms ChatGPT up only after a quiet spell of two minutes; while turns
     * keep coming it is left alone.
     */
    @kotlin.concurrent.Volatile private var gptUsedAt = 0L
    private fun warmGpt() {
        // Idle is judged before the stamp moves. The first call always counts as idle because
        // gptUsedAt starts at zero.
        val idle = System.currentTimeMillis() - gptUsedAt > 120_000
        gptUsedAt = System.currentTimeMillis()
        if (idle) ChatGptSignIn.warm()
    }

    private fun streamChatGpt(
        model: String,
        history: List<ChatApi.Msg>,
        sb: StringBuilder,
        onDelta: (String) -> Unit,
        onImage: (String) -> Unit,
        force: Boolean = false,
        onSource: (Source) -> Unit = {},
        onImageStart: () -> Unit = {},
        onAlive: () -> Unit = {},
    ) {
        var current = tokens ?: throw Exception("GPT isn't signed in on this phone. Sign in again in Settings › AI & Models › ChatGPT.")
        // Renew when under a minute is left, so the pair does not lapse partway through a long
        // reply.
        if (current.expiresAt - System.currentTimeMillis() < 60_000) current = refresh(current)
        warmGpt()
        try {
            ChatApi.stream(current, model, sessionId, history, onDelta, onImage, force, onSource, onImageStart, onAlive)
        } catch (e: ChatApi.HttpError) {
            if (e.code == 400 && e.message.orEmpty().contains("not supported", true)) {
                // The model is no longer offered for this sign-in: pull the
                // current list and tell the user what to do.
                refreshModels(Provider.CHATGPT, force = true)
                throw Exception(tr("OpenAI no longer offers %s with a ChatGPT sign-in. Pick another GPT model in My agents.").format(model))
            }
            // Retry with a renewed pair only on a 401 that came before any text arrived. Once
            // deltas have reached the caller, a second stream would repeat them, so the error is
            // passed on instead.
            if (e.code != 401 || sb.isNotEmpty()) throw e
            ChatApi.stream(refresh(current), model, sessionId, history, onDelta, onImage, force, onSource, onImageStart, onAlive)
        }
    }

    // Two messages can find the same pair expired at once. One renewal at a
    // time; a caller that waited takes the newer pair already saved instead of
    // spending the old one again.
    private val renewing = Any()
    private fun refresh(t: ChatGptSignIn.Tokens): ChatGptSignIn.Tokens = synchronized(renewing) {
        // A stored pair with a different refresh token and over a minute left means another caller
        // renewed while this one waited.
        ChatGptSignIn.load(getApplication())
            ?.takeIf { it.refresh != t.refresh && it.expiresAt - System.currentTimeMillis() > 60_000 }
            ?.let { return it }

        val r = runCatching { ChatGptSignIn.refresh(t) }
        r.exceptionOrNull()?.let { e ->
            if (e is ChatGptSignIn.InvalidGrant || e.message.orEmpty().let {
                    it.contains("refresh_token_invalidated") || it.contains("refresh_token_expired")
                }
            ) throw Exception("GPT's sign-in has ended. Sign in again in Settings › AI & Models › ChatGPT.")
            throw e
        }
        val n = r.getOrThrow()
        ChatGptSignIn.save(getApplication(), n)
        // Until this post runs, tokens still holds the old pair. Callers that renew in the
        // meantime find the new pair through the stored copy above.
        main.post { tokens = n }   // publish the new pair on the main thread
        return n
    }

    override fun onCleared() {
        // Frees the login port if it was opened.
        loginServer?.close()
    }

    class Queued(val text: String, val pictures: List<Attachment>)
}
