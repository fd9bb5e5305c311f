package com.pelnono.chat

import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    // Settings, storage and the main-thread handler.
    private val settings = ProviderSettings(application)

    private val main = Handler(Looper.getMainLooper())

    // ---- UI state ----
    val messages = mutableStateListOf<UiMsg>()

    /** Photos/screenshots waiting to be sent with the next message. */
    val pending = mutableStateListOf<Attachment>()

    /** Files waiting to be read along with the next message. */
    internal val pendingFiles = mutableStateListOf<PickedDoc>()

    var attachError by mutableStateOf("")

    /**
     * Reads a user-picked file off the main thread. Text files are queued in [pendingFiles];
     * anything else, or a failed read, is reported through [attachError].
     */
    fun attachFile(ctx: Context, uri: Uri) {
        // Cleared before the read starts so an error from an earlier file doesn't linger.
        attachError = ""
        viewModelScope.launch(Dispatchers.IO) {
            val got = runCatching { readDoc(ctx, uri) }
            // State lists are changed back on the main thread. A read that throws arrives here as
            // a failure rather than crashing the IO coroutine.
            main.post {
                got.onSuccess { doc ->
                    if (fileText(doc) != null) pendingFiles.add(doc) else
                        attachError = "Only text files (like .md, .txt or code) can go in this chat for now."
                }
                got.onFailure { attachError = plainly(it, "Couldn't read that file") }
            }
        }
    }
    var autoSpeak by mutableStateOf(settings.autoSpeak())

    // ---- Model picking ----
    var settingsVersion by mutableIntStateOf(0)

    fun updateAutoSpeak(on: Boolean) {
        settings.setAutoSpeak(on)
        autoSpeak = on
        // Turning it off also stops any reply being read aloud now.
        if (!on) Speaker.stop()
    }

    /** Web search mode, kept in step with the saved setting by [updateWebSearchMode]. */
    var webSearchMode by mutableStateOf(settings.webSearchMode())

    /** Saves the web search mode and applies it. */
    fun updateWebSearchMode(mode: String) {
        settings.setWebSearchMode(mode)
        webSearchMode = mode
    }

    // ---- Live model lists ----

    /** Latest status line per provider. */
    val catalogStatus = mutableStateMapOf<String, String>()
    private val catalogJobs = mutableMapOf<Provider, Job>()

    /** When the model lists were last synced. */
    var syncedAt by mutableLongStateOf(settings.modelsSyncedAt())
    var syncProblem by mutableStateOf("")

    /** Whether the linked computer is reachable, or null if not known. */
    var pcOnline by mutableStateOf<Boolean?>(null)

    val ollamaOn = mutableStateMapOf<String, Boolean>()

    var pcListUrl by mutableStateOf("")

    fun refreshModels(p: Provider, force: Boolean, delayMs: Long = 0L) {
        // LOCAL is never fetched, and a provider that isn't usable is skipped.
        if (p == Provider.LOCAL || !usable(p)) return
        // A list younger than a day is kept unless a refresh is forced.
        if (!force && settings.catalog(p).isNotEmpty() &&
            System.currentTimeMillis() - settings.catalogTime(p) < 24 * 60 * 60 * 1000L) return
        // Cancels any earlier refresh for this provider, so at most one runs per provider and a
        // late result can't overwrite a newer one.
        catalogJobs[p]?.cancel()
        catalogJobs[p] = viewModelScope.launch(Dispatchers.IO) {
            refreshModelsLoop(delayMs, this@ChatViewModel, p)
        }
    }

    /** Refresh every provider's list. */
    fun refreshAllModels() {
        // Not forced, so any list younger than a day is left as it is.
        Provider.entries.forEach { refreshModels(it, false) }
    }

    fun keyChanged(p: Provider) { // a key changed → refresh that provider a moment later
        settingsChanged()
        // Forced, so the new key is tried even if the list is fresh. The 1200 ms delay lets a
        // quick run of edits settle, since each call cancels the one before it.
        refreshModels(p, true, 1200)
    }

    // ---- Chat navigation ----
    var suggestions by mutableStateOf(settings.suggestions())
    var showLocal by mutableIntStateOf(settings.showLocalModels())

    /** Whether the top bar and input are hidden. */
    var menuHidden by mutableStateOf(settings.menuHidden())

    fun toggleMenu() {
        menuHidden = !menuHidden
        // Saves the value after the flip, so the stored setting matches what is shown.
        settings.setMenuHidden(menuHidden)
    }

    // ---- Drafts ----
    /** Backing state for [chatDraft], which also keeps the saved setting in step. */
    private var chatDraftState by mutableStateOf(settings.chatDraft())
    var chatDraft: String
        get() = chatDraftState
        set(v) { chatDraftState = v; settings.setChatDraft(v) }

    /** Show the auto-pick panel at the top of the sidebar. */
    var autoPanelOpen by mutableStateOf(false)
    /** Whether the agents reply together; saved in settings. */
    private var togetherState by mutableStateOf(settings.replyTogether())
    var together: Boolean
        get() = togetherState
        set(v) { togetherState = v; settings.setReplyTogether(v) }

    // ---- Per-chat mode, lead & "who goes first" ----
    // Stored in settings against the current chat id. Reading modeVersion lets Compose
    // pick up changes; every setter bumps it.
    private var modeVersion by mutableIntStateOf(0)

    private fun modeKey() = getCurrentChatId()

    fun chatModeOf(key: String): String {
        // Reading modeVersion here registers it with Compose, so anything showing this value
        // recomposes when a setter bumps it, even though the value itself comes from settings.
        modeVersion
        return settings.chatModeFor(key)
    }

    fun chatFirstOf(key: String): String {
        modeVersion
        return settings.chatFirstFor(key)
    }

    fun chatLeadOf(key: String): String {
        modeVersion
        return settings.chatLeadFor(key)
    }

    var chatMode: String
        get() = chatModeOf(modeKey())
        set(v) { settings.setChatModeFor(modeKey(), v); modeVersion++ }

    var chatFirst: String
        get() = chatFirstOf(modeKey())
        set(v) { settings.setChatFirstFor(modeKey(), v); modeVersion++ }

    var chatLead: String
        get() = chatLeadOf(modeKey())
        set(v) { settings.setChatLeadFor(modeKey(), v); modeVersion++ }

    // ---- "Also ask" panel ----
    /** Extra agents to ask every turn, besides the active one. */
    val alsoAsk = mutableStateListOf<ModelChoice>()

    /** The machine an "@machine/model" id points at, lower-cased; "" for other ids. */
    private fun machineOf(m: String) =
        if (m.startsWith("@")) m.substring(1).substringBefore('/').lowercase(Locale.ROOT) else ""

    /** Same model name on the same machine. */
    private fun sameAgent(a: String, b: String) =
        a.substringAfterLast('/') == b.substringAfterLast('/') && machineOf(a) == machineOf(b)

    fun answerAlone() {
        alsoAsk.clear()
    }

    fun dropAgent(model: String) {
        alsoAsk.removeAll { sameAgent(it.model, model) }
    }

    /** Drops the active agent in favour of the first extra one; false if there is none. */
    fun dropMain(): Boolean {
        val next = alsoAsk.firstOrNull() ?: return false
        // Removed before selecting so the new active agent isn't also asked as an extra.
        alsoAsk.removeAt(0)
        selectModel(next)
        return true
    }

    // ---- Live reply re-route ----
    /** Make [c] the active agent. */
    fun switchTo(c: ModelChoice) {
        // The active agent can't also ride along as an extra voice.
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        selectModel(c)
    }

    /** Make [c] the active agent, taking it off the also-ask list. */
    fun answerFirst(c: ModelChoice) {
        ModelChoice(getActive(), getActiveModel())
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        selectModel(c)
    }

    /** Add to the also-ask list if absent, remove if present. */
    fun toggleAlsoAsk(c: ModelChoice) {
        // Match by whole agent id including a #copy suffix, so the raw model AND its copies are separate agents.
        val i = alsoAsk.indexOfFirst { it.provider == c.provider && it.model == c.model }
        // Toggles by exact provider and model, so a copy and its raw model are added or removed
        // separately.
        if (i >= 0) alsoAsk.removeAt(i) else alsoAsk.add(c)
        keepAgents()
    }

    /** Saves the chat, but only once the user has written something in it. */
    private fun keepAgents() {
        // Agent changes in a chat with no user message yet are kept in memory only.
        if (messages.any { it.role == "user" }) persist()
    }
    /**
     * Unlike toggleAlsoAsk, this ignores the provider and matches by agent name and machine.
     */
    fun isAlsoAsked(c: ModelChoice) = alsoAsk.any { sameAgent(it.model, c.model) }
    /** The numbered copies ("model#n") of [c] in the also-ask list. */
    fun copiesOf(c: ModelChoice) = alsoAsk.filter {
        // Only entries with a '#' count, so the raw model itself is never listed as its own copy.
        it.provider == c.provider && it.model.substringBefore('#') == c.model && it.model.contains('#') }

    fun addCopy(c: ModelChoice) {
        // The next copy number is one above the highest existing suffix, e.g. copies "m#2" and
        // "m#3" give "m#4". With no copies the first is "m#2", and a suffix that isn't a number
        // counts as 1.
        val next = (copiesOf(c).maxOfOrNull { it.model.substringAfter('#').toIntOrNull() ?: 1 } ?: 1) + 1
        val m = ModelChoice(c.provider, "${c.model}#$next")
        alsoAsk += m
        keepAgents()
    }

    fun removeCopy(copy: ModelChoice) {
        alsoAsk.remove(copy)
        keepAgents()
    }
    /**
     * Adds the picture request as a "user" bubble followed by an assistant reply, then starts
     * making the picture.
     */
    fun pictureFrom(r: PictureRequest) {
        // The user bubble goes first so the assistant reply appears after it.
        messages.add(UiMsg("user", r.prompt))
        val reply = UiMsg("assistant", "", model = r.label)
        reply.status = "Creating the picture…"
        messages.add(reply)
        viewModelScope.launch { pictureFromTask(reply, this@ChatViewModel, r) }
    }
}
