package com.pelnono.chat

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import java.util.UUID

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val settings = ProviderSettings(application)

    // ===== Agents (per-chat "also ask") =====
    /** Extra agents asked in this chat that the next send consults too. (The active one is [activeModel].) */
    private val alsoAsk = mutableStateListOf<ModelChoice>()

    // ===== Messages =====
    private val messages = mutableStateListOf<UiMsg>()
    /** Id of the chat shown. */
    private var chatId: String = UUID.randomUUID().toString()

    /** Is this chat a group? Either the user added agents, or replies were made by 2+ different agents. */
    fun isGroupChat(): Boolean {
        if (alsoAsk.isNotEmpty()) return true
        val answers = messages.filter { !it.isMarker() && (it.role == "user" || it.role == "assistant") }
        // User turns stay in the list, so only two assistant replies in a row from different
        // models count. "A, user, B" does not make a group.
        return answers.zipWithNext().any { (a, b) ->
            a.role == "assistant" && b.role == "assistant" &&
                a.model.isNotBlank() && b.model.isNotBlank() && a.model != b.model
        }
    }

    // ===== Helpers =====

    /** Your name as others see it — "Me" until set up. */
    fun speaker(): String = settings.yourName.ifBlank { "Me" }

    /** Why [pr]/[model] can't answer right now, or null if it can. */
    private fun setupError(pr: Provider, model: String): String? {
        // A model no longer among the choices gets the generic message before any
        // provider-specific check.
        val stillThere = model.isNotBlank() && modelChoices().any { it.provider == pr && it.model == model }
        if (!stillThere) return "No AI agent connected. Go to Settings to add one and try again."
        return when {
            pr == Provider.CHATGPT && tokens == null ->
                "Not signed in. Open Settings and tap “Sign in with ChatGPT”."
            pr == Provider.LOCAL && !LocalLlm.available ->
                "On-device models aren't supported on this device."
            pr == Provider.LOCAL && LocalLlm.byId(model).let { it == null || !LocalLlm.isInstalled(getApplication<Application>(), it) } ->
                "That on-device model isn't downloaded. Get it in Settings → On this device."
            pr == Provider.DESKTOP && settings.desktopUrl.isBlank() ->
                "No PC ID set for Ember Desktop. Open Settings to add the one shown in the Ember Desktop window."
            pr == Provider.DESKTOP && settings.key(pr).isBlank() ->
                "No access code for Ember Desktop. Copy it from the Ember Desktop window into Settings."
            else -> null
        }
    }

    internal fun apiHistoryAs(lastIndex: Int, asModel: String): List<ChatApi.Msg> {
        // lastIndex is inclusive. Errors, markers and empty assistant placeholders (a reply with
        // no text or attachments yet) are dropped.
        val kept = messages.subList(0, lastIndex + 1).filter {
            !it.error && !it.isMarker() &&
                !(it.role == "assistant" && it.text.isEmpty() && it.attachments.isEmpty())
        }
        // Only a vision model gets pictures.
        val visionNow = seesPictures(asModel)
        if (alsoAsk.isEmpty()) {
            // A one-agent conversation: pictures go up with user turns, plus a note and an attachment
            // whenever an assistant made a picture.
            return kept.flatMap { m ->
                val atts = if (m.role == "user" && visionNow) m.attachments.map { it.base64 } else emptyList()
                listOfNotNull(
                    ChatApi.Msg(m.role, m.withFiles(), atts),
                    m.takeIf { visionNow }?.madePicture()
                )
            }
        }
        // Group chat: every turn is labelled with who said it; other assistants' replies go up as
        // user lines naming them.
        val agents = (listOf(activeModel) + alsoAsk.map { it.model }).distinct()
        val who = agents.map { it.agentName() }.joinToString(", ")
        val you = settings.yourName.trim().ifBlank { "the user" }
        val sys = ChatApi.Msg("system",
            "This is a group conversation. The person you are talking to is $you, and several assistants are " +
            "taking part: $who. Every turn is labelled with who said it. You are ${asModel.agentName()} — " +
            "answer only as yourself, never as another assistant, and don't put your own name at the " +
            "start of your reply; Ember adds that.")
        val mapped = kept.flatMap { m ->
            val speaker = if (m.role == "user") speaker()
                else (m.model.agentName()).ifBlank { "Assistant" }
            val theirs = m.role == "assistant" &&
                m.model.substringBefore('#') != asModel.substringBefore('#')
            val atts = if (m.role == "user" && visionNow) m.attachments.map { it.base64 } else emptyList()
            listOfNotNull(
                if (theirs) ChatApi.Msg("user", "$speaker said: ${m.text}")
                else ChatApi.Msg(m.role, "$speaker: ${m.withFiles()}", atts),
                // A picture an assistant made is shown again to a vision model.
                m.takeIf { visionNow }?.madePicture()
            )
        }
        return listOf(sys) + mapped
    }

    /** A picture an assistant made, as something they can see again on the next turn. */
    private fun UiMsg.madePicture(): ChatApi.Msg? {
        if (role != "assistant" || attachments.isEmpty()) return null
        val who = model.agentName().ifBlank { "an assistant" }
        return ChatApi.Msg("user", "(the picture $who just made, in this conversation)",
            attachments.map { it.base64 })
    }

    private val answering = HashMap<String, Int>()
    private val stopped = HashSet<String>()
    /** Counts replies in progress per chat; the active chat is busy while its count is above zero. */
    private fun startAnswering(id: String) {
        answering[id] = (answering[id] ?: 0) + 1
        refreshBusy()
    }

    private fun doneAnswering(id: String) {
        val n = (answering[id] ?: 0) - 1
        // Dropping the entry at zero keeps the map free of idle chats and also absorbs an extra
        // call that would go below zero.
        if (n > 0) answering[id] = n else answering.remove(id)
        refreshBusy()
    }

    /**
     * Only the shown chat's count matters, so this must run again when chatId changes.
     */
    private fun refreshBusy() { busy = (answering[chatId] ?: 0) > 0 }

    /** Undo the last round-trip entirely — the user's last message and everything after it — and stop
     *  the reply in flight. */
    fun cancelLast() {
        // The reply is stopped even when there is no user message to remove.
        stopReply()
        val at = messages.indexOfLast { it.role == "user" }
        if (at < 0) return
        // This trims from the end down to and including the last user message.
        while (messages.size > at) messages.removeAt(messages.lastIndex)
        persist()
    }

    /** Marks the current chat's reply in flight as stopped. */
    fun stopReply() {
        if (busy) stopped += chatId
    }
}
