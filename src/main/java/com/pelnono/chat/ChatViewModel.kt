package com.pelnono.chat

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    val settings = ProviderSettings(app)

    internal val main = Handler(Looper.getMainLooper())

    /**
     * Volatile, so a write made on one thread is seen by reads on other threads without a lock.
     */
    @Volatile
    private var gptUsedAt = 0L

    internal var loginServer: ServerSocket? = null
    private var pcsToldAt = 0L
    // Set once the user opens a chat themselves; a new day then doesn't start a fresh chat.
    private var pickedByYou = false
    private var queueWatch: Job? = null
    private var searchJob: Job? = null
    private var shareJob: Job? = null
    
    /**
     * A new value for every ViewModel instance; it is never read back from settings.
     */
    private var sessionId = UUID.randomUUID().toString()
    
    private val resumed = kotlinx.coroutines.flow.MutableStateFlow(false)
    
    private var tokensState: MutableState<ChatGptSignIn.Tokens?> =
        mutableStateOf(ChatGptSignIn.load(app))
    var tokens: ChatGptSignIn.Tokens?
        get() = tokensState.value
        set(value) { tokensState.value = value }

    private var activeState: MutableState<Provider> = mutableStateOf(settings.active)
    var active: Provider
        get() = activeState.value
        set(value) { activeState.value = value }
        
    private var activeModelState: MutableState<String> = mutableStateOf(settings.activeModel)
    var activeModel: String
        get() = activeModelState.value
        set(value) { activeModelState.value = value }

    private var busyState: MutableState<Boolean> = mutableStateOf(false)
    var busy: Boolean
        get() = busyState.value
        set(value) { busyState.value = value }

    private var signInStatusState: MutableState<String> = mutableStateOf("")
    var signInStatus: String
        get() = signInStatusState.value
        set(value) { signInStatusState.value = value }

    // Status line for pairing with the desktop, kept apart from
    // `signInStatus`.
    private var desktopPairStatusState: MutableState<String> = mutableStateOf("")
    var desktopPairStatus: String
        get() = desktopPairStatusState.value
        set(value) { desktopPairStatusState.value = value }

    val messages = mutableStateListOf<UiMsg>()
    /** Photos/screenshots waiting to be sent with the next message. */
    val pending = mutableStateListOf<Attachment>()
    private var attachErrorState: MutableState<String> = mutableStateOf("")
    var attachError: String
        get() = attachErrorState.value
        set(value) { attachErrorState.value = value }

    /** Files waiting to be read along with the next message. */
    internal val pendingFiles = mutableStateListOf<PickedDoc>()

    var autoSpeak by mutableStateOf(settings.autoSpeak())

    var settingsVersion by mutableIntStateOf(0)

    /** Web search mode, kept in step with the saved setting by [updateWebSearchMode]. */
    var webSearchMode by mutableStateOf(settings.webSearchMode())

    /** Latest status line per provider. */
    val catalogStatus = mutableStateMapOf<String, String>()
    private val catalogJobs = mutableMapOf<Provider, Job>()

    /** When the model lists were last synced. */
    var syncedAt by mutableLongStateOf(settings.modelsSyncedAt())

    private var syncProblemState: MutableState<String> = mutableStateOf("")
    var syncProblem: String
        get() = syncProblemState.value
        set(value) { syncProblemState.value = value }

    private var pcOnlineState: MutableState<Boolean?> = mutableStateOf(null)
    var pcOnline: Boolean?
        get() = pcOnlineState.value
        set(value) { pcOnlineState.value = value }

    val ollamaOn = mutableStateMapOf<String, Boolean>()
    /**
     * Kotlin runs initializers and init blocks in declaration order, so only the properties
     * declared above this line are set up when refreshAllModels runs; everything below is still
     * uninitialized.
     */
    init { refreshAllModels() }
    private var pcListUrlState: MutableState<String> = mutableStateOf("")
    var pcListUrl: String
        get() = pcListUrlState.value
        set(value) { pcListUrlState.value = value }

    /** Whether the top bar and input are hidden. */
    var menuHidden by mutableStateOf(settings.menuHidden())

    /** Backing state for [chatDraft], which also keeps the saved setting in step. */
    private var chatDraftState by mutableStateOf(settings.chatDraft())
    var chatDraft: String
        get() = chatDraftState
        set(v) { chatDraftState = v; settings.setChatDraft(v) }

    /** Extra agents to ask every turn, besides the active one. */
    val alsoAsk = mutableStateListOf<ModelChoice>()

    // Foldable model panel state. Starts closed.
    private var autoPanelOpenState: MutableState<Boolean> = mutableStateOf(false)
    var autoPanelOpen: Boolean
        get() = autoPanelOpenState.value
        set(value) { autoPanelOpenState.value = value }
    /** Whether the agents reply together; saved in settings. */
    private var togetherState by mutableStateOf(settings.replyTogether())
    var together: Boolean
        get() = togetherState
        set(v) { togetherState = v; settings.setReplyTogether(v) }
    private var modeVersion by mutableIntStateOf(0)

    // Which models would be best to ask right now.
    var suggestions by mutableStateOf(settings.suggestions())

    var showLocal by mutableIntStateOf(settings.showLocalModels())
    /**
     * Runs after every property above is initialized but before the ones below, so moving this
     * line changes which fields exist when learnActivePc runs.
     */
    init { learnActivePc() }

    val localProgress: SnapshotStateMap<String, String> = mutableStateMapOf()

    val localFraction: SnapshotStateMap<String, Float> = mutableStateMapOf()
    private var localErrorState: MutableState<String> = mutableStateOf("")
    var localError: String
        get() = localErrorState.value
        set(value) { localErrorState.value = value }
    // models Ollama has loaded, per PC url
    val ollamaLoaded = mutableStateMapOf<String, Set<String>>()

    /**
     * A fresh chat gets a random ID and the current time; currentChatId starts out equal to it.
     */
    private var chatId = UUID.randomUUID().toString()
    private var chatCreated = System.currentTimeMillis()
    private var currentChatIdState: MutableState<String> = mutableStateOf(chatId)
    var currentChatId: String
        get() = currentChatIdState.value
        set(value) { currentChatIdState.value = value }

    val chatList = mutableStateListOf<ChatSummary>()

    // Saved chat order, read back from ProviderSettings; a broken
    // entry leaves whatever was read so far.
    private val order = mutableStateMapOf<String, List<String>>().apply {
        runCatching {
            val o = org.json.JSONObject(settings.chatOrder)
            for (k in o.keys()) {
                val a = o.getJSONArray(k)
                put(k, (0 until a.length()).map { a.getString(it) })
            }
        }
    }

    var scrollTarget by mutableStateOf<String?>("chat")
    /**
     * Launched on Dispatchers.IO, so restoreChats can start on another thread before the fields
     * declared below this line are initialized.
     */
    init { viewModelScope.launch(Dispatchers.IO) { restoreChats(app, this@ChatViewModel) } }

    private var customTitle: String = ""

    private var syncingState: MutableState<Boolean> = mutableStateOf(false)
    var syncing: Boolean
        get() = syncingState.value
        set(value) { syncingState.value = value }

    private var searchOpenState: MutableState<Boolean> = mutableStateOf(false)
    var searchOpen: Boolean
        get() = searchOpenState.value
        set(value) { searchOpenState.value = value }
    private var searchQueryState: MutableState<String> = mutableStateOf("")
    var searchQuery: String
        get() = searchQueryState.value
        set(value) { searchQueryState.value = value; runSearch() }

    private var dateFromState: MutableState<Long?> = mutableStateOf(null)
    var dateFrom: Long?
        get() = dateFromState.value
        set(value) { dateFromState.value = value; runSearch() }
    private var dateToState: MutableState<Long?> = mutableStateOf(null)
    var dateTo: Long?
        get() = dateToState.value
        set(value) { dateToState.value = value; runSearch() }
    // Search results: matching messages and per-chat hit counts.
    val searchHits = mutableStateListOf<SearchHit>()
    val chatHits = mutableStateListOf<ChatHits>()

    private var carrySearchState: MutableState<String> = mutableStateOf("")
    var carrySearch: String
        get() = carrySearchState.value
        set(value) { carrySearchState.value = value }
    private var searchingState: MutableState<Boolean> = mutableStateOf(false)
    var searching: Boolean
        get() = searchingState.value
        set(value) { searchingState.value = value }

    var forwardPick: Forward? by mutableStateOf(null)
    var landing: Forward? by mutableStateOf(null)
    var archiveVersion by mutableStateOf(0)
        private set

    var settingsStart: String = ""

    // Which brand mark is showing over the top of the hub right now.
    private var brandOpenState: MutableState<String> = mutableStateOf("")
    var brandOpen: String
        get() = brandOpenState.value
        set(value) { brandOpenState.value = value }

    val queued: SnapshotStateList<Queued> = mutableStateListOf()

    // Which answer each tab is waiting on.
    private val answering = mutableMapOf<String, Int>()

    // Tabs asked to stop.
    private val stopped = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private val renewing = Any()

    /**
     * Needs both the desktop base URL and the DESKTOP key; without them it only sets a status line
     * and makes no request.
     */
    fun pairDesktop(code: String) {
        if (settings.desktopBase().isBlank() || settings.key(Provider.DESKTOP).isBlank()) {
            desktopPairStatus = "Enter the PC ID and access code first."
            return
        }
        desktopPairStatus = "Checking…"
        // The network call runs on IO, and the result is applied on Main, so the request never
        // runs on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val c = (URL(
                    "${settings.desktopBase()}/ember/pair"
                ).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    // Times are in milliseconds: 20 seconds to connect and 30 seconds to read.
                    connectTimeout = 20_000; readTimeout = 30_000
                    setRequestProperty("Content-Type", "application/json")
                    // The DESKTOP key is sent as the bearer credential for the pairing request
                    // itself.
                    setRequestProperty("Authorization",
                        "Bearer ${settings.key(Provider.DESKTOP)}")
                    emberDevice(settings)
                }
                c.outputStream.use {
                    // "name" identifies this phone to the desktop.
                    it.write(org.json.JSONObject()
                        .put("code", code.trim())
                        .put("name", android.os.Build.MODEL)
                        .toString().toByteArray())
                }
                // Only a 2xx status counts as success; anything else reads the error stream
                // instead.
                val ok = c.responseCode in 200..299
                // errorStream can be null, and orEmpty turns that into an empty body rather than a
                // crash.
                val r = (if (ok) c.inputStream else c.errorStream)
                    ?.bufferedReader()?.use { it.readText() }.orEmpty()
                // A body that is not JSON gives null here, so the checks below fall back to their
                // defaults.
                val j = runCatching { org.json.JSONObject(r) }.getOrNull()
                // Uses the server's error.message when it is present and not blank, otherwise
                // "Error <code>", for example "Error 401".
                if (!ok) throw Exception(j?.optJSONObject("error")?.optString("message")
                    ?.ifBlank { null } ?: "Error ${c.responseCode}")
                // Even a 2xx reply fails unless it holds a non-blank "token".
                j?.optString("token")?.ifBlank { null } ?: throw Exception("No token came back")
            }
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    // The returned token replaces the DESKTOP key, so later requests authorize
                    // with the token rather than the code entered before.
                    settings.setKey(Provider.DESKTOP, it)
                    // Bumped so anything that observes this counter reads the changed settings
                    // again.
                    settingsVersion++
                    desktopPairStatus = "Connected."
                }.onFailure { desktopPairStatus = it.message ?: "Could not connect." }
            }
        }
    }

    // A message typed while a reply was still coming in, waiting to be sent.
    class Queued(val text: String, val pictures: List<Attachment>)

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
    // ---- Model picking ----

    fun updateAutoSpeak(on: Boolean) {
        settings.setAutoSpeak(on)
        autoSpeak = on
        // Turning it off also stops any reply being read aloud now.
        if (!on) Speaker.stop()
    }

    /** Saves the web search mode and applies it. */
    fun updateWebSearchMode(mode: String) {
        settings.setWebSearchMode(mode)
        webSearchMode = mode
    }

    // ---- Live model lists ----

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
            refreshModelsAfterDelay(delayMs, p)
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

    fun toggleMenu() {
        menuHidden = !menuHidden
        // Saves the value after the flip, so the stored setting matches what is shown.
        settings.setMenuHidden(menuHidden)
    }

    // ---- Drafts ----

    // ---- Per-chat mode, lead & "who goes first" ----
    // Stored in settings against the current chat id. Reading modeVersion lets Compose
    // pick up changes; every setter bumps it.

    private fun modeKey() = currentChatId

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

    /** Make [c] the active agent, taking it off the also-ask list; the one it replaces stays in the group. */
    fun answerFirst(c: ModelChoice) {
        alsoAsk.add(0, ModelChoice(active, activeModel))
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
        alsoAsk += ModelChoice(c.provider, "${c.model}#$next")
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

    /** Rename any chat by id — the one in view, or one from the side list. */
    fun renameFromSide(key: String, name: String) {
        // Blank or whitespace-only names are ignored, and the stored name never has surrounding
        // spaces.
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        if (key == currentChatId) {
            renameChat(trimmed)
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val ctx = getApplication<Application>()
            // An id with nothing stored is left alone, so renaming never creates a chat.
            val saved = ChatStore.load(ctx, key) ?: return@launch
            // Only the name changes; the loaded content and the chat's agents are written back as
            // they were.
            ChatStore.save(ctx, key, saved.first, saved.second, trimmed, ChatStore.agents(ctx, key))
            // The side list is refreshed on the main thread once the save has finished.
            main.post { refreshChats() }
        }
    }

    // Whether the active PC offers [what]; reads settingsVersion so the UI recomposes on changes.
    fun pcHas(what: String): Boolean =
        settingsVersion.let { settings.desktopUrl.isNotBlank() && settings.key(Provider.DESKTOP).isNotBlank() &&
            what in settings.activePcHas() }

    /** Ask the active PC for its name, kind and abilities, and remember them. */
    fun learnActivePc() {
        learnAllPcs()
        if (settings.desktopBase().isBlank()) return
        viewModelScope.launch(Dispatchers.IO) {
            val hello = runCatching { fetchPcHello(settings) }
            main.post {
                pcOnline = hello.getOrNull().let {
                    // The PC counts as online only if the hello succeeded and carried a name, a
                    // kind or abilities; an all-empty reply counts as offline.
                    it != null && !(it.first.isBlank() && it.second.isBlank() && it.third == null)
                }
            }
            val (name, kind, has) = hello.getOrDefault(Triple("", "", null))
            // A failed or empty hello is not remembered, so known details of this PC are not
            // wiped.
            if (name.isBlank() && kind.isBlank() && has == null) return@launch
            settings.learnPc(settings.desktopUrl.trim(), name, kind, has)
            main.post { settingsVersion += 1 }
            // A PC was just identified: refresh the other computers' models.
            refreshOtherPcModels()
            tellDesktopsAboutPcs()
        }
    }

    /** The kind of the PC in use, if it is remembered. */
    fun inUseKind(): String? =
        settings.savedPcs().firstOrNull { it.url.equals(settings.desktopUrl.trim(), true) }?.kind

    /** The remembered PCs other than the active one that are shown in the side list / picker. */
    fun shownOtherPcs(): List<ProviderSettings.SavedPc> {
        // Read so the UI recomposes when settings or the shown set change.
        val _v = settingsVersion; val _a = archiveVersion
        val active = settings.desktopUrl.trim()
        return settings.pcsShown().filter {
            !it.url.equals(active, ignoreCase = true) && settings.pcShown(it.url)
        }
    }

    /** Tell the desktops about the remembered PCs, at most once every ten minutes. */
    private fun tellDesktopsAboutPcs() {
        // The timestamp is set before filtering, so a call that finds too few PCs still waits ten
        // minutes before the next try.
        if (System.currentTimeMillis() - pcsToldAt < 600_000) return // at most every 10 min
        pcsToldAt = System.currentTimeMillis()
        val active = settings.desktopUrl.trim()
        val pcs = settings.savedPcs().filter {
            // Only ids of 6 to 32 letters or digits qualify, compared in lowercase.
            it.url.trim().lowercase().matches(Regex("^[a-z0-9]{6,32}$")) &&
                (it.url.equals(active, ignoreCase = true) || settings.pcShown(it.url))
        }
        // With fewer than two qualifying PCs there is nothing to tell.
        if (pcs.size < 2) return
        viewModelScope.launch(Dispatchers.IO) {
            tellDesktopsAboutPcs(this@ChatViewModel, pcs)
        }
    }

    fun togglePcShown(url: String) {
        if (url.equals(settings.desktopUrl.trim(), ignoreCase = true)) {
            // Hiding the PC in use: switch to another shown one first.
            val next = shownOtherPcs().firstOrNull() ?: return
            settings.setPcShown(url, false)
            settings.switchPc(next.url)
            keyChanged(Provider.DESKTOP)
            pcSwitched()
        } else {
            settings.setPcShown(url, !settings.pcShown(url))
        }
        // Bumping this recomposes readers of shownOtherPcs.
        archiveVersion += 1
    }

    fun pcSwitched() { learnActivePc(); LanRoute.forget() }

    /** Make the PC at [url] the active one, as picked in the computers list. */
    fun setDesktopUrl(url: String) {
        settings.switchPc(url)
        keyChanged(Provider.DESKTOP)
        pcSwitched()
    }

    fun installLocal(m: LocalLlm.Model) {
        // A second install of a model already in progress is ignored. Every outcome below removes
        // its entry, so it can be retried.
        if (m.id in localProgress) return
        localError = ""
        localProgress[m.id] = "Starting download…"
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                LocalLlm.install(ctx, m) { done, total ->
                    main.post {
                        // A zero total leaves the bar at 0 instead of dividing by zero; 50 of 200
                        // MB gives 0.25.
                        localFraction[m.id] = if (total > 0) done.toFloat() / total else 0f
                        // Whole megabytes by integer division, so 1.9 MB shows as 1.
                        localProgress[m.id] = "Downloading… ${done / (1024 * 1024)} of ${total / (1024 * 1024)} MB"
                    }
                }
                main.post {
                    localProgress.remove(m.id); localFraction.remove(m.id)
                    settingsChanged()
                }
            } catch (e: LocalLlm.Cancelled) {
                main.post { localProgress.remove(m.id); localFraction.remove(m.id) }
            } catch (e: Exception) {
                main.post { localProgress.remove(m.id); localFraction.remove(m.id); localError = plainly(e, "Download failed") }
            }
        }
    }

    fun cancelLocal(m: LocalLlm.Model) {
        LocalLlm.cancelInstall(m)
    }

    /** Remove a downloaded model (frees space). */
    fun deleteLocal(m: LocalLlm.Model) {
        // Deletion is refused while busy.
        if (busy) return
        LocalLlm.delete(getApplication(), m)
        settingsChanged()
    }

    /** Attach a picked photo to the pending list. */
    fun attach(uri: Uri) {
        attachError = ""
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val picture = Images.load(getApplication(), uri)
                main.post { pending.add(picture) }
            } catch (e: Exception) {
                main.post { attachError = plainly(e, "Couldn't load that picture") }
            }
        }
    }

    /** Called when the app returns to the foreground. */
    fun setResumed(value: Boolean) {
        resumed.value = value
        if (value) {
            startNewDayIfNeeded()
            syncChats()
            viewModelScope.launch(Dispatchers.IO) {
                SettingsBackup.save(getApplication())
            }
        }
    }

    // -------- model picker ----------------------------------------------------

    private fun usable(p: Provider): Boolean = when (p) {
        Provider.CHATGPT -> tokens != null
        Provider.LOCAL -> LocalLlm.available && LocalLlm.installed(getApplication()).isNotEmpty()
        Provider.DESKTOP -> settings.desktopUrl.isNotBlank()
    }

    /** Everything usable right now, as choices to show in the picker. */
    fun modelChoices(): List<ModelChoice> {
        // False sorts before true, so the PC comes first; the stable sort keeps the rest in
        // declared order.
        val base = Provider.entries.sortedBy { it != Provider.DESKTOP }
            .filter { usable(it) }
            .flatMap { provider ->
                // The provider's own models; ollama/ ones and, on the PC, closed ones are left out.
                val listed = if (provider == Provider.LOCAL) LocalLlm.installed(getApplication()).map { it.id }
                else settings.models(provider).filterNot { it.startsWith("ollama/") || provider == Provider.DESKTOP && !isOpenModel(it) }
                val activePc = settings.savedPcs().firstOrNull { it.url.equals(settings.desktopUrl.trim(), true) }
                val mine = if (provider == Provider.DESKTOP && activePc?.kind?.contains("Ember CLI") == true) {
                    // On this kind of PC, ids with a colon but no slash are dropped. "a:b" goes,
                    // while "x/a:b" and "a" stay.
                    listed.filterNot { "/" !in it && ":" in it }
                } else listed
                // Fall back to the provider's default model only when it lists none.
                val ids = when {
                    mine.isNotEmpty() -> mine
                    // Local and PC never fall back to a default, so an empty list gives them no
                    // choices.
                    provider == Provider.LOCAL || provider == Provider.DESKTOP || provider.defaultModel.isBlank() -> mine
                    else -> listOf(provider.defaultModel)
                }
                ids.map { ModelChoice(provider, it) }
            }
        // Other PCs' models always follow this device's choices.
        return base + otherPcModels()
    }

    // open models of every shown PC that runs Ollama or Ember CLI
    private fun otherPcModels(): List<ModelChoice> {
        if (settings.savedPcs().isEmpty()) return emptyList()
        return settings.pcsShown()
            .filter { it.has.contains("ollama") || it.kind.contains("Ember CLI") }
            .flatMap { pc -> settings.pcModels(pc.url).filter { isOpenModel(it) }
                .map { ModelChoice(Provider.DESKTOP, "@${pc.url}/$it") } }
    }
    // learn every shown PC other than the active one
    fun learnAllPcs() {
        val active = settings.desktopUrl.trim()
        // URLs are compared ignoring case, so the active PC is skipped however its URL is cased.
        val others = settings.pcsShown().filter { !it.url.equals(active, true) }
        if (others.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) { learnAllPcs(others, this@ChatViewModel) }
    }
    // start or stop Ollama on a PC
    fun setOllama(url: String, on: Boolean, onNote: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val note = try {
                val c = (URL(settings.baseForPc(url) + "/ember/ollama/" + (if (on) "start" else "stop"))
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 30000
                    setRequestProperty("Authorization", "Bearer ${settings.keyForPc(url)}")
                }
                c.outputStream.use { it.write("{}".toByteArray()) }
                // A 404 means that PC's Ember has no Ollama route.
                if (c.responseCode == 404) "Update Ember on that computer to start and stop Ollama from here"
                else JSONObject(c.inputStream.bufferedReader().readText()).let { r ->
                    main.post { ollamaOn[url] = r.optBoolean("running") }
                    r.optString("note")
                }
            } catch (t: Throwable) { plainly(t, "Couldn't reach it") }
            main.post { onNote(note) }
            // The PC's model list is refreshed after every start or stop, even a failed one.
            refreshOtherPcModels()
        }
    }

    /**
     * Ember CLI PCs reach Ollama's own /api/ paths through the media tool route; other PCs use
     * Ember's /ember/ollama/ routes.
     */
    private fun ollamaPath(pc: ProviderSettings.SavedPc, what: String): String =
        settings.baseForPc(pc.url) + (if (pc.kind.contains("Ember CLI"))
            "/ember/media/tool/11434/api/" else "/ember/ollama/") + what

    fun refreshOllamaLoaded(pc: ProviderSettings.SavedPc) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val c = (URL(ollamaPath(pc, "ps")).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 10000; readTimeout = 15000
                    setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}")
                }
                // A non-2xx reply or any thrown error leaves the previous loaded set in place.
                if (c.responseCode !in 200..299) return@launch
                val arr = JSONObject(c.inputStream.bufferedReader().readText()).optJSONArray("models")
                // A missing "models" array gives an empty set.
                val names = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.optString("name") }.toSet()
                main.post { ollamaLoaded[pc.url] = names }
            } catch (_: Throwable) {}
        }
    }

    fun loadOllamaModel(pc: ProviderSettings.SavedPc, model: String, on: Boolean, onNote: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val note = try {
                val cli = pc.kind.contains("Ember CLI")
                val c = (URL(ollamaPath(pc, if (cli) "generate" else "load")).openConnection() as HttpURLConnection).apply {
                    // The 600000 ms read timeout (10 minutes) gives a slow model load time to
                    // reply.
                    requestMethod = "POST"; doOutput = true; connectTimeout = 15000; readTimeout = 600000
                    setRequestProperty("Authorization", "Bearer ${settings.keyForPc(pc.url)}")
                    setRequestProperty("Content-Type", "application/json")
                }
                // The CLI calls Ollama's API directly: keep_alive -1 keeps the model loaded, 0
                // unloads it, and stream false returns one JSON reply rather than a stream.
                val body = if (cli) JSONObject().put("model", model).put("keep_alive", if (on) -1 else 0).put("stream", false)
                    else JSONObject().put("model", model).put("on", on)
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                when (c.responseCode) {
                    in 200..299 -> ""
                    404 -> "Update Ember Desktop on that computer to load and unload models from here"
                    502 -> "Ollama isn't running there"
                    else -> "Couldn't do it"
                }
            } catch (t: Throwable) { plainly(t, "Couldn't reach it") }
            main.post { onNote(note) }
            // This refresh runs even after a failure, so the loaded set is re-read from the PC.
            refreshOllamaLoaded(pc)
        }
    }

    fun refreshOtherPcModels() {
        // Lower-casing with Locale.ROOT keeps URL lookups independent of the device locale.
        PcNames.byUrl = settings.savedPcs().associate { it.url.lowercase(Locale.ROOT) to it.name }
        // Only PCs that can serve models: those with ollama or the Ember CLI.
        val pcs = settings.pcsShown().filter { "ollama" in it.has || it.kind.contains("Ember CLI") }
        if (pcs.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            refreshOtherPcModelsNow(pcs)
        }
    }

    /** Base URL, key and model name for a desktop model; "@pc/model" routes to a saved PC. */
    internal fun desktopRoute(model: String): Triple<String, String, String> =
        if (model.startsWith("@")) {
            // "@den/llama3" routes to PC "den" with model "llama3".
            Triple(
                settings.baseForPc(model.substring(1).substringBefore('/')),
                settings.keyForPc(model.substring(1).substringBefore('/')),
                model.substringAfter('/'),
            )
        } else {
            Triple(settings.desktopBase(), settings.desktopKey(), model)
        }

    fun selectModel(c: ModelChoice) {
        settings.active = c.provider
        settings.activeModel = c.model
        active = c.provider
        activeModel = c.model
        alsoAsk.removeAll { sameAgent(it.model, c.model) }
        // A chat holding only markers gets no marker and is not persisted.
        if (messages.none { !it.isMarker }) return
        // A trailing marker is replaced rather than stacked when the model is switched again
        // before anyone speaks.
        if (messages.lastOrNull()?.isMarker == true) messages.removeAt(messages.lastIndex)
        // A marker is added only when the model differs from the one the latest marker names.
        if (effectiveModel() != c.model) {
            val also = if (alsoAsk.isEmpty()) "" else
                " \u00b7 with " + alsoAsk.joinToString(", ") { agentName(it.model) }
            messages.add(UiMsg("marker", agentName(c.model) + " is answering" + also, model = c.model))
        }
        persist()
    }

    /** The model named by the latest marker line, if any. */
    private fun effectiveModel(): String? = messages.lastOrNull { it.isMarker }?.model

    fun settingsChanged() {
        settingsVersion++
        val saved = if (active == Provider.LOCAL) {
            LocalLlm.installed(getApplication<Application>()).map { it.id }
        } else {
            settings.models(active)
        }
        // "@pc/model" names route to a saved PC and are never in the saved list, so they are kept.
        if (activeModel !in saved && !activeModel.startsWith("@")) {
            val fallback = saved.firstOrNull() ?: settings.model(active)
            settings.activeModel = fallback
            activeModel = fallback
        }
        dropGoneModels()
    }

    /** Replaces (or drops, if already present) also-asked models their provider no longer offers. */
    fun dropGoneModels() {
        val first = chatFirst
        // Loops over a copy because the body removes and replaces entries in alsoAsk.
        alsoAsk.toList().forEach { c ->
            if (c.provider != Provider.LOCAL && c.provider != Provider.DESKTOP) {
                val list = settings.models(c.provider)
                // Only the part before "#" has to be offered by the provider.
                if (list.isNotEmpty() && c.model.substringBefore("#") !in list) {
                    val replacement = ModelChoice(c.provider, list.first())
                    val taken = alsoAsk.any { it.model == replacement.model }
                    // The index is looked up fresh because earlier removals in this loop shift
                    // positions.
                    val index = alsoAsk.indexOf(c)
                    // If the replacement model is already also-asked, the stale entry is removed
                    // so the same model is never listed twice.
                    if (taken) alsoAsk.removeAt(index) else alsoAsk[index] = replacement
                    // Keeps chatFirst pointing at a model that still exists.
                    if (first == c.model) chatFirst = replacement.model
                    keepAgents()
                }
            }
        }
    }

    /** Saved order first applied, items not yet ordered go in front. */
    fun <T> inYourOrder(list: String, items: List<T>, key: (T) -> String): List<T> {
        val mine = order[list] ?: return items
        val byKey = items.associateBy(key)
        val kept = mine.mapNotNull { byKey[it] }
        // Unordered items come first, then the saved order; saved keys with no matching item are
        // dropped. Saved [b, a] with items [a, b, c] gives [c, b, a].
        return items.filter { key(it) !in mine } + kept
    }

    fun reorder(list: String, keys: List<String>) {
        order[list] = keys
        val o = JSONObject()
        order.forEach { (k, v) -> o.put(k, JSONArray(v)) }
        settings.chatOrder = o.toString()
    }

    fun chatName(): String = currentTitle()

    fun chatTitle(id: String): String = chatList.firstOrNull { it.id == id }?.title ?: "that chat"

    /** The custom title, else the first line of the first user message. */
    private fun currentTitle(): String = customTitle.ifBlank {
        messages.firstOrNull { it.role == "user" }?.text?.lineSequence()?.firstOrNull()
            ?.take(60)?.takeIf { it.isNotBlank() } ?: "a chat"
    }

    internal fun showChat(id: String, loaded: Pair<Long, List<SavedMsg>>) {
        suggestions = emptyList()
        val savedAgents = ChatStore.agents(getApplication<Application>(), id).drop(1)
        alsoAsk.clear()
        val choices = modelChoices()
        alsoAsk.addAll(
            savedAgents.filter { !isMachineModel(it) }
                .mapNotNull { m -> choices.firstOrNull { it.model == m } }
        )
        customTitle = ChatStore.customTitle(getApplication<Application>(), id)
        messages.clear()
        loaded.second.forEach { m ->
            val atts = m.images.mapNotNull { runCatching { Images.fromBase64(it) }.getOrNull() }
            messages.add(UiMsg(m.role, m.text, atts, m.id, m.time, oneAgent(m.model)).apply {
                error = m.error
                notice = m.notice
                isStep = m.step
                details.addAll(m.details)
                sizes.addAll(m.sizes)
                searched = m.searched
                sources.addAll(m.sources)
            })
        }
        chatId = id
        currentChatId = id
        refreshBusy()
        settings.lastChatId = id
        chatCreated = loaded.first
        sessionId = UUID.randomUUID().toString()
        useChatsOwnModel()
    }

    private fun useChatsOwnModel() {
        // Make the model this chat used active again; if it isn't offered any more, fall back to
        // any available one.
        val theirs = effectiveModel()
            ?: messages.lastOrNull { !it.model.isNullOrBlank() }?.model
            ?: return
        if (theirs == activeModel) return
        val choice = modelChoices().firstOrNull { it.model == theirs }
            ?: if (theirs.startsWith("@")) ModelChoice(Provider.DESKTOP, theirs) else null
        // Neither offered nor a desktop model: switch to the first available model instead.
        if (choice == null) { useAnyAvailableModel(); return }
        settings.active = choice.provider
        settings.activeModel = choice.model
        active = choice.provider
        activeModel = choice.model
    }

    private fun useAnyAvailableModel() {
        // With no choices at all, the active model stays as it is.
        val fallback = modelChoices().firstOrNull() ?: return
        settings.active = fallback.provider
        settings.activeModel = fallback.model
        active = fallback.provider
        activeModel = fallback.model
    }

    private fun keepStrayReply(owner: String, reply: UiMsg) {
        val app = getApplication<Application>()
        // Built on the calling thread before switching to IO, with the lists copied, so later
        // edits to the reply don't change what is saved.
        val saved = SavedMsg(
            reply.id, reply.role, reply.text, reply.time,
            reply.model, reply.error,
            reply.attachments.map { it.base64 }, reply.sources.toList(),
            reply.searched, reply.notice, reply.isStep,
            reply.details.toList(), reply.sizes.toList(),
        )
        viewModelScope.launch(Dispatchers.IO) {
            saveStrayReply(app, owner, saved, this@ChatViewModel)
        }
    }

    internal fun persist() {
        val saved = messages.map { m ->
            SavedMsg(m.id, m.role, m.text, m.time, m.model, m.error,
                m.attachments.map { it.base64 }, m.sources.toList(), m.searched, m.notice,
                m.isStep, m.details.toList(), m.sizes.toList())
        }
        // This conversation's cast: who drove it, plus anyone brought into it since.
        val models = listOf(activeModel) +
            alsoAsk.map { it.model }.filterNot { isMachineModel(it) }
        ChatStore.save(getApplication(), chatId, chatCreated, saved, customTitle, models)
        // Updated on every save, so openLastChat returns to the most recently saved chat.
        settings.lastChatId = chatId
        refreshChats()
        shareSoon()
    }

    // ---- Chat sync ----

    // Bring the chats up to date, then refresh the list and reload the open chat if it changed.
    fun syncChats() {
        // Skips the call while a sync is already running, so two syncs never overlap.
        if (syncing || !settings.syncChats) return
        syncing = true
        viewModelScope.launch(Dispatchers.IO) {
            val changed = ChatSync.run(getApplication())
            // The open chat is read here on the IO thread, and only when it is among the changed
            // ones.
            val openChanged = if (changed.contains(currentChatId)) ChatStore.load(getApplication(), currentChatId) else null
            main.post {
                syncing = false
                syncedAt = ChatSync.lastSynced
                syncProblem = ChatSync.lastProblem
                if (changed.isNotEmpty()) refreshChats()
                // The flag is cleared before the bump, so each pin change raises archiveVersion
                // once.
                if (ChatSync.pinsChanged) { ChatSync.pinsChanged = false; archiveVersion++ }
                // Reload the open chat only while no reply is in progress.
                if (openChanged != null && !busy) showChat(currentChatId, openChanged)
            }
        }
    }

    // Sync a few seconds after the last change; each new call restarts the wait.
    private fun shareSoon() {
        if (!settings.syncChats) return
        shareJob?.cancel()
        // A reply still in progress when the wait ends skips this sync; the next save schedules
        // another.
        shareJob = viewModelScope.launch { delay(8000); if (!busy) syncChats() }
    }

    fun refreshChats() {
        viewModelScope.launch(Dispatchers.IO) {
            delay(150)
            val list = ChatStore.list(getApplication())
            main.post { chatList.clear(); chatList.addAll(list) }
        }
    }

    // Open the chat that was last in use, if it still exists.
    fun openLastChat() {
        val last = settings.lastChatId
        if (last.isBlank() || last == currentChatId) return
        // chatList is filled asynchronously, so this does nothing if the list hasn't loaded yet.
        if (chatList.any { it.id == last }) openChat(last)
    }

    fun openChat(id: String, scrollTo: String? = null) {
        Notify.seen(getApplication(), "chat:$id")
        // Set even when the chat is already open or fails to load.
        pickedByYou = true
        if (id == chatId) {
            // Already open: just scroll to the requested message.
            scrollTarget = scrollTo
            return
        }
        Speaker.stop()
        viewModelScope.launch(Dispatchers.IO) {
            // A chat that can't be loaded leaves the current one on screen.
            val loaded = ChatStore.load(getApplication(), id) ?: return@launch
            main.post {
                showChat(id, loaded)
                scrollTarget = scrollTo
            }
        }
    }

    fun deleteChat(id: String) {
        ChatStore.delete(getApplication(), id)
        val app = getApplication<Application>()
        // The local copy is gone at once; the remote delete runs in the background.
        viewModelScope.launch(Dispatchers.IO) { deleteChatRemotely(app, id) }
        chatList.removeAll { it.id == id }
        if (id == chatId) newChat()
    }

    private fun startNewDayIfNeeded() {
        // A chat the user chose themselves is left alone; otherwise a chat from an earlier day
        // is replaced by a new one.
        if (pickedByYou) return
        val last = messages.lastOrNull() ?: return
        val now = System.currentTimeMillis()
        // Both the last message and the chat's creation must fall on an earlier day, and no reply
        // may be in progress.
        if (!busy && !sameDay(last.time, now) && !sameDay(chatCreated, now)) newChat()
    }

    // ---- Search ----

    /**
     * Every change to the range or query reruns the search at once.
     */
    fun setDateRange(from: Long?, to: Long?) { dateFrom = from; dateTo = to; runSearch() }
    fun updateSearch(q: String) { searchQuery = q; runSearch() }

    private fun runSearch() {
        // Cancelling the previous job during its 250 ms delay drops that query, so only the last
        // keystroke's search runs and older results never overwrite newer ones.
        searchJob?.cancel()
        val q = searchQuery
        if (q.isBlank()) {
            searchHits.clear(); chatHits.clear(); searching = false; return
        }
        searching = true
        // The dates are captured now so the search uses the range as it was when typed.
        val from = dateFrom
        val to = dateTo
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            delay(250) // debounce
            val hits = ChatStore.search(getApplication<Application>(), q, from, to)
            val chatsFound = ChatStore.countHits(getApplication<Application>(), q)
                .sortedWith(compareByDescending<ChatHits> { it.count }.thenByDescending { it.time })
            // The state lists are changed only on the main thread, so results are posted back
            // there.
            main.post {
                searchHits.clear(); searchHits.addAll(hits)
                chatHits.clear(); chatHits.addAll(chatsFound)
                searching = false
            }
        }
    }

    /** Rename the current chat. A blank name is ignored. */
    fun renameChat(name: String) {
        val clean = name.trim()
        if (clean.isEmpty()) return
        customTitle = clean
        persist()
        refreshChats()
    }

    fun bringInChat(localId: String) {
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching {
                val title = ChatStore.customTitle(app, localId).ifBlank {
                    chatList.find { it.id == localId }?.title ?: "a chat"
                }
                // A chat that fails to load gives no lines, which shows the "nothing in it" notice
                // below.
                val (_, msgs) = ChatStore.load(app, localId) ?: return@runCatching title to emptyList()
                val lines = msgs
                    .filter { (it.role == "user" || it.role == "assistant") && it.text.isNotBlank() && !it.step }
                    .map { m ->
                        val name = if (m.role == "user") "Me" else agentName(m.model).ifBlank { "Assistant" }
                        "$name: ${m.text}"
                    }
                title to lines
            }
            main.post {
                result.onSuccess { (title, lines) ->
                    if (lines.isEmpty()) {
                        messages.add(UiMsg("assistant", "“$title” has nothing in it to bring in.").apply { notice = true })
                        return@post
                    }
                    val text = lines.joinToString("\n\n").let {
                        // Keeps the newest 60000 characters. For example, 70000 characters become
                        // "…\n\n" plus the last 60000, so the start of the chat is dropped.
                        if (it.length > 60000) "…\n\n" + it.takeLast(60000) else it
                    }
                    messages.add(
                        UiMsg(
                            "user",
                            "📎 Brought in from “$title” — read this before answering:\n\n$text"
                        )
                    )
                    persist()
                }.onFailure {
                    messages.add(
                        UiMsg("assistant", tr("Couldn't bring that chat in: %s").format(tr(plainly(it, "it didn't load")))).apply { notice = true }
                    )
                }
            }
        }
    }

    fun archive(key: String, on: Boolean) { settings.setArchived(key, on); archiveVersion++ }
    fun isArchived(key: String) = settings.isArchived(key)

    /**
     * Reading archiveVersion makes Compose re-read this whenever any archive, fold, hide or pin
     * setting changes, because the stored settings are not observable state themselves.
     */
    fun groupFolded(group: String): Boolean { archiveVersion; return settings.groupFolded(group) }
    fun toggleFold(group: String) { settings.setGroupFolded(group, !settings.groupFolded(group)); archiveVersion++ }

    fun sideHidden(key: String): Boolean { archiveVersion; return settings.sideHidden(key) }
    fun toggleSide(key: String) { settings.setSideHidden(key, !settings.sideHidden(key)); archiveVersion++ }

    fun pinned(): List<String> { archiveVersion; return settings.pinned() }

    // Section folding — a part's lists can be collapsed whole.
    fun sideFolded(part: String): Boolean { archiveVersion; return settings.sideHidden("fold:$part") }
    fun toggleSideFold(part: String) { settings.setSideHidden("fold:$part", !settings.sideHidden("fold:$part")); archiveVersion++ }

    fun togglePin(key: String) {
        // The pin setting flips before syncChats runs, so the sync sees the new pin state.
        settings.setPinned(key, !settings.pinned().contains(key)); archiveVersion++; syncChats()
    }

    /** The chat list, minus what's archived and what the date range leaves out. */
    fun visibleChats(): List<ChatSummary> {
        // Read so this list recomposes after archive or pin changes, since the settings store does
        // not notify Compose.
        archiveVersion
        var list = chatList.filterNot { settings.isArchived(it.id) }
        val from = dateFrom
        val to = dateTo
        if (from != null) {
            // With no end date, any chat updated on or after the start is kept. A range filters
            // chats whose lifetime overlaps it, and an end date alone filters nothing.
            val end = to ?: Long.MAX_VALUE
            list = list.filter { it.createdAt <= end && it.updatedAt >= from }
        }
        return list
    }

    /** Start ChatGPT sign-in. */
    fun signIn(activity: Activity) = signIn(activity, false)

    internal fun signIn(activity: Activity, retried: Boolean) {
        signInStatus = "Opening ChatGPT sign-in…"
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val before = tokens
                signInFlow(app, this@ChatViewModel, retried, activity)
                main.post {
                    // signInFlow shows its own failures; only a new token pair means it worked.
                    if (tokens != null && tokens !== before) signInStatus = "Signed in to ChatGPT."
                }
            } catch (t: Throwable) {
                main.post {
                    // One more attempt before giving up, unless the screen is going away.
                    if (!retried && !activity.isFinishing) {
                        // Passing true allows exactly one retry, so repeated failures end in a
                        // status message instead of a loop.
                        signIn(activity, true)
                    } else {
                        signInStatus = tr("Sign-in failed: %s").format(tr(plainly(t, "it didn't finish")))
                    }
                }
            }
        }
    }

    internal suspend fun exchangeWithRetry(
        cb: ChatGptSignIn.Callback,
        pending: ChatGptSignIn.Pending,
    ): ChatGptSignIn.Tokens {
        // Two quick tries one second apart come first. If both fail, the sign-in waits until the
        // screen is resumed and then gets four more tries 1.5 s apart: at most six exchanges and 8
        // s of fixed delay, plus however long the app stays paused.
        repeat(2) {
            try { return ChatGptSignIn.exchange(cb, pending) } catch (_: IOException) {}
            kotlinx.coroutines.delay(1000)
        }
        withContext(Dispatchers.Main) { prepareRetry() }
        resumed.first { it }
        withContext(Dispatchers.Main) { retryAfterResume() }
        var last: IOException? = null
        repeat(4) {
            try { return ChatGptSignIn.exchange(cb, pending) } catch (e: IOException) { last = e }
            kotlinx.coroutines.delay(1500)
        }
        throw last ?: IOException("Could not reach auth.openai.com")
    }

    /** The code exchange failed twice; it tries again once Ember is back in front. */
    fun prepareRetry() { signInStatus = "Almost done — switch back to Ember…" }

    fun retryAfterResume() { signInStatus = "Finishing sign-in…" }

    fun signOut() {
        ChatGptSignIn.clear(getApplication())
        tokens = null
        settingsVersion++
    }

    fun newChat() {
        Speaker.stop()
        alsoAsk.clear()
        messages.clear()
        pending.clear()
        chatId = UUID.randomUUID().toString()
        refreshBusy()
        currentChatId = chatId
        chatCreated = System.currentTimeMillis()
        sessionId = UUID.randomUUID().toString()
        customTitle = ""
    }

    // Starts a new chat whose opening turn is a copy of [m], with a
    // divider naming the model that wrote it.
    fun branchFrom(m: UiMsg) {
        if (busy) return
        val title = "Branched from " + currentTitle()
        val copy = UiMsg(m.role, m.text, m.attachments.toList(), UUID.randomUUID().toString(), m.time, m.model).also {
            it.searched = m.searched
            it.sources.addAll(m.sources)
        }
        Speaker.stop()
        pending.clear()
        messages.clear()
        if (m.model.isNotBlank()) messages.add(UiMsg("marker", m.model, model = m.model))
        messages.add(copy)
        chatId = UUID.randomUUID().toString()
        refreshBusy()
        currentChatId = chatId
        chatCreated = System.currentTimeMillis()
        sessionId = UUID.randomUUID().toString()
        customTitle = title
        persist()
    }

    // Sends the queued messages one at a time whenever the model is free.
    private fun watchQueue() {
        // Only one watcher runs at a time. It ends once the queue is empty, and the next queued
        // send starts it again.
        if (queueWatch?.isActive == true) return
        queueWatch = viewModelScope.launch {
            while (queued.isNotEmpty()) {
                delay(700)
                // The model must be free on two checks 700 ms apart, so a queued message waits at
                // least 1.4 s after a reply ends.
                if (busy) continue
                delay(700)
                if (busy) continue
                // Oldest first. Its pictures are put back into pending so that send picks them up
                // as if just attached.
                val next = queued.removeAt(0)
                pending.addAll(next.pictures)
                send(next.text)
            }
        }
    }

    fun send(text: String) {
        if (text.isBlank() && pending.isEmpty() && pendingFiles.isEmpty()) return
        PersonalHistory.rememberIfAsked(text)
        if (busy) {
            // The model is still replying: line this one up instead of
            // talking over it. It goes out once the model is free.
            queued.add(Queued(text.trim(), pending.toList()))
            pending.clear()
            watchQueue()
            return
        }
        suggestions = emptyList()
        // This returns before pending is cleared, so the pictures stay attached for another model.
        if (pending.isNotEmpty() && !seesPictures(activeModel)) {
            messages.add(
                UiMsg("assistant", "$activeModel can't see pictures. Pick GPT from the model list to send this one.").also { it.notice = true },
            )
            return
        }
        startNewDayIfNeeded()
        val pr = active
        val name = activeModel
        val previous = effectiveModel()
        if (previous == null) {
            // The first turn of a chat gets its model marker at the very top. Later turns only get
            // a marker when the model changes.
            messages.add(0, UiMsg("marker", name, model = name))
        } else if (previous != name) {
            messages.add(UiMsg("marker", "Switched to $name", model = name))
        }
        val pictures = pending.toList()
        // Files are folded into what the model reads, shown as a line in the
        // bubble. The opened text rides along so they can be looked at later.
        val docs = pendingFiles.toList()
        pendingFiles.clear()
        // With files "a.pdf" and "b.txt" this is "\n📄 a.pdf\n📄 b.txt". The outer trim drops the
        // leading newline when no text was typed.
        val fileLine = docs.joinToString("") { "\n📄 ${it.name}" }
        val mine = UiMsg("user", (text.trim() + fileLine).trim(), pictures)
        // A file whose text comes back null is still named in the bubble but adds no details.
        for (d in docs) fileText(d)?.let { mine.details.add("file:${d.name}\n$it") }
        messages.add(mine)
        pending.clear()
        if (pictures.isNotEmpty()) {
            // Runs in the background; the reply below does not wait on it.
            val ctx = getApplication<Application>()
            viewModelScope.launch(Dispatchers.IO) {
                saveSentToGallery(pictures, ctx)
            }
        }
        // Index of the user message just added.
        val asked = messages.size - 1
        val history = apiHistory(asked)
        // && binds tighter than ||, so the turn runs in order when the mode isn't "equal", or when
        // a first speaker other than the active model is set.
        if (alsoAsk.isNotEmpty() && !together &&
            (chatMode != "equal" || chatFirst.isNotBlank() && chatFirst != name)
        ) {
            val leadSearches = pr.searchesOnItsOwn
            var needs = false
            if (!leadSearches) {
                if (webSearchMode == "always" || (webSearchMode == "auto" && SearchPolicy.needsSearch(text))) needs = true
            }
            inOrder(ModelChoice(pr, name), needs); return
        }
        val reply = UiMsg("assistant", "", model = name)
        messages.add(reply)
        var search = false
        val leadSearches = pr.searchesOnItsOwn
        if (!leadSearches) {
            if (webSearchMode == "always" || (webSearchMode == "auto" && SearchPolicy.needsSearch(text))) search = true
        }
        val side = alsoAsk.isNotEmpty()
        if (side && together) {
            // Every other model is asked the same question too.
            respond(reply, history, pr, name, search)
            for (c in alsoAsk.toList()) {
                val theirs = UiMsg("assistant", "", model = c.model)
                messages.add(theirs)
                // Side models never search, and each reads the history as its own model sees it.
                respond(theirs, apiHistoryAs(asked, c.model), c.provider, c.model, false)
            }
        } else {
            respond(reply, history, pr, name, search, side)
        }
    }

    private fun askTheOthers() {
        val extras = alsoAsk.toList()
        viewModelScope.launch {
            for (c in extras) {
                val theirs = UiMsg("assistant", "", model = c.model)
                messages.add(theirs)
                val asked = messages.size - 2
                val sent = apiHistoryAs(asked, c.model)
                respond(theirs, sent, c.provider, c.model, false)
            }
        }
    }

    // Runs the models one after another in the background, handing what the
    // previous one said to the next.
    private fun inOrder(main: ModelChoice, search: Boolean) {
        // distinctBy keeps the first entry, so the active model wins over a duplicate in alsoAsk.
        val chosen = (listOf(main) + alsoAsk.toList()).distinctBy { it.model }
        // The model picked to go first is asked first.
        val first = chosen.firstOrNull { it.model == chatFirst } ?: main
        val all = listOf(first) + chosen.filter { it.model != first.model }
        viewModelScope.launch {
            for ((i, c) in all.withIndex()) {
                val slot = UiMsg("assistant", "", model = c.model)
                messages.add(slot)
                // The first speaker answers the question; the ones after it
                // answer what came before.
                val sent = if (i == 0) apiHistory(messages.size - 2)
                    else apiHistoryAs(messages.size - 2, c.model)
                // The loop waits for respond's completion callback, so each model starts only
                // after the previous one has finished. If the callback never fires, the rest are
                // never asked.
                suspendCancellableCoroutine<Unit> { k ->
                    respond(slot, sent, c.provider, c.model, search && i == 0) { k.resume(Unit) }
                }
            }
        }
    }

    // Asks the last question before [old] again, this time with a web
    // search, as a new reply.
    fun searchAgain(old: UiMsg) {
        if (busy) return
        val at = messages.indexOf(old)
        // If old is not in the list, indexOf gives -1 and the range is empty, so nothing is sent.
        val question = (at - 1 downTo 0).firstOrNull { messages[it].role == "user" } ?: return
        val pr = active
        val name = activeModel
        val reply = UiMsg("assistant", "", model = name)
        messages.add(reply)
        // History is cut at that question, and the new reply is appended at the end of the chat.
        respond(reply, apiHistory(question), pr, name, true)
    }

    private fun apiHistory(lastIndex: Int): List<ChatApi.Msg> = apiHistoryAs(lastIndex, activeModel)

    /**
     * Streams [model]'s answer to [history] into [reply], after a web search when [search] is on
     * and the provider can't search by itself, then draws the pictures its "[image: …]" lines ask
     * for. With [side] the other agents answer after it. [onDone] runs last, whatever happened.
     */
    fun respond(reply: UiMsg, history: List<ChatApi.Msg>, provider: Provider, model: String, search: Boolean, side: Boolean = false, onDone: () -> Unit = {}) {
        // The chat this reply belongs to, even if another one is opened meanwhile.
        val owner = chatId
        // A numbered copy ("model#2") is answered by the model it copies.
        val base = model.substringBefore('#')
        val problem = setupError(provider, base)
        if (problem != null) {
            reply.text = problem; reply.error = true
            onDone(); return
        }
        val at = messages.indexOf(reply)
        val asked = (if (at < 0) messages else messages.subList(0, at)).lastOrNull { it.role == "user" }?.text.orEmpty()
        startAnswering(owner)
        viewModelScope.launch(Dispatchers.IO) {
            // What the model wrote, kept on this thread; reply.text is only changed on the main one.
            val got = StringBuilder()
            var failed = false
            try {
                var sent = history
                if (search && !provider.searchesOnItsOwn && asked.isNotBlank()) {
                    main.post { reply.status = "Searching the web…" }
                    // A search that fails leaves the model to answer without it.
                    runCatching { WebSearch.run(settings, asked) }.getOrNull()?.takeIf { it.context.isNotBlank() }?.let { found ->
                        main.post { reply.searched = true; reply.sources.addAll(found.sources) }
                        // The results go just before the question.
                        sent = history.dropLast(1) + ChatApi.Msg("system", found.context) + history.takeLast(1)
                    }
                    main.post { reply.status = "" }
                }
                askAgent(ModelChoice(provider, base), sent,
                    onImage = { b64 -> runCatching { Images.fromBase64(b64) }.onSuccess { main.post { reply.attachments.add(it); reply.making = false } } },
                    onImageStart = { main.post { reply.making = true } },
                ) { d ->
                    // Stop ends the stream at the next piece of text.
                    if (owner in stopped) throw Exception("Stopped.")
                    got.append(d)
                    main.post { reply.text += d }
                }
                for (line in got.lines()) {
                    val prompt = Regex("""^\s*\[image:\s*(.+?)]\s*$""").find(line)?.groupValues?.get(1) ?: continue
                    if (owner in stopped) break
                    main.post { reply.making = true; reply.status = "Creating the picture…" }
                    val made = mutableListOf<String>()
                    val drawn = runCatching { drawPicture(prompt) { made += it } }
                    for (b64 in made) {
                        runCatching { Images.fromBase64(b64) }.onSuccess { main.post { reply.attachments.add(it) } }
                        launch(Dispatchers.IO) { savePicture(this@ChatViewModel, b64) }
                    }
                    main.post {
                        reply.making = false; reply.status = ""
                        drawn.onFailure { reply.text += tr("\n\n(Couldn't draw the picture: ") + plainly(it, "it didn't work") + ")" }
                    }
                }
            } catch (e: Exception) {
                if (owner !in stopped) {
                    failed = true
                    main.post { reply.error = true; reply.text = plainly(e) }
                }
            } finally {
                main.post {
                    try {
                        val halted = owner in stopped
                        reply.status = ""; reply.making = false
                        if (reply.text.isBlank() && reply.attachments.isEmpty()) reply.text = if (halted) "Stopped." else "(empty reply)"
                        doneAnswering(owner)
                        // Stop lasts until every reply of that chat has ended.
                        if (owner !in answering) stopped.remove(owner)
                        if (owner != chatId) keepStrayReply(owner, reply) else persist()
                        if (!failed && !halted && owner == chatId) {
                            if (autoSpeak) Speaker.speak(reply.id, reply.text, agentName(reply.model))
                            learnAboutYou(provider, model)
                            askForSuggestions(provider, model, asked, reply.text)
                            if (side) askTheOthers()
                        }
                    } finally {
                        onDone()
                    }
                }
            }
        }
    }

    /** Is this chat a group? Either the user added agents, or replies were made by 2+ different agents. */
    fun isGroupChat(): Boolean {
        if (alsoAsk.isNotEmpty()) return true
        val answers = messages.filter { !it.isMarker && (it.role == "user" || it.role == "assistant") }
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
            !it.error && !it.isMarker &&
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
        val who = agents.map { agentName(it) }.joinToString(", ")
        val you = settings.yourName.trim().ifBlank { "the user" }
        val sys = ChatApi.Msg("system",
            "This is a group conversation. The person you are talking to is $you, and several assistants are " +
            "taking part: $who. Every turn is labelled with who said it. You are ${agentName(asModel)} — " +
            "answer only as yourself, never as another assistant, and don't put your own name at the " +
            "start of your reply; Ember adds that.")
        val mapped = kept.flatMap { m ->
            val speaker = if (m.role == "user") speaker()
                else (agentName(m.model)).ifBlank { "Assistant" }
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
        val who = agentName(model).ifBlank { "an assistant" }
        return ChatApi.Msg("user", "(the picture $who just made, in this conversation)",
            attachments.map { it.base64 })
    }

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
        val request = runBlocking { rememberedRequest(this@ChatViewModel, prompt) }
            ?: throw Exception("pictures are made by ComfyUI on one of your computers. Link a computer with Ember CLI and ComfyUI to make them.")
        runBlocking { makePictures(this@ChatViewModel, request) }.forEach(onImage)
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
    private fun warmGpt() {
        // Idle is judged before the stamp moves. The first call always counts as idle because
        // gptUsedAt starts at zero.
        val idle = System.currentTimeMillis() - gptUsedAt > 120_000
        gptUsedAt = System.currentTimeMillis()
        if (idle) ChatGptSignIn.warm()
    }

    internal fun streamChatGpt(
        model: String,
        history: List<ChatApi.Msg>,
        sb: StringBuilder,
        onDelta: (String) -> Unit,
        onImage: (String) -> Unit = {},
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
    internal fun refresh(t: ChatGptSignIn.Tokens): ChatGptSignIn.Tokens = synchronized(renewing) {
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

}
