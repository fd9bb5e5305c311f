package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.util.UUID
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    val settings = ProviderSettings(app)

    private val main = Handler(Looper.getMainLooper())

    /**
     * Volatile, so a write made on one thread is seen by reads on other threads without a lock.
     */
    @Volatile
    private var gptUsedAt = 0L

    private var loginServer: ServerSocket? = null
    private var pcsToldAt = 0L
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

    private val messages = mutableStateListOf<UiMsg>()
    private val pending = mutableStateListOf<Attachment>()
    private var attachErrorState: MutableState<String> = mutableStateOf("")
    var attachError: String
        get() = attachErrorState.value
        set(value) { attachErrorState.value = value }

    private val pendingFiles = mutableStateListOf<PickedDoc>()

    private var autoSpeakState: MutableState<Boolean> = mutableStateOf(settings.autoSpeak)
    var autoSpeak: Boolean
        get() = autoSpeakState.value
        set(value) { autoSpeakState.value = value }

    private var settingsVersionState: MutableState<Int> = mutableStateOf(0)

    private var webSearchModeState: MutableState<String> = mutableStateOf(settings.webSearchMode)
    var webSearchMode: String
        get() = webSearchModeState.value
        set(value) { webSearchModeState.value = value }

    private val catalogStatus = mutableStateMapOf<String, String>()
    private val catalogJobs = mutableMapOf<Provider, Job>()

    private var syncedAtState: MutableState<Long> = mutableStateOf(0L)
    var syncedAt: Long
        get() = syncedAtState.value
        set(value) { syncedAtState.value = value }

    private var syncProblemState: MutableState<String> = mutableStateOf("")
    var syncProblem: String
        get() = syncProblemState.value
        set(value) { syncProblemState.value = value }

    private var pcOnlineState: MutableState<Boolean?> = mutableStateOf(null)
    var pcOnline: Boolean?
        get() = pcOnlineState.value
        set(value) { pcOnlineState.value = value }

    private val ollamaOn = mutableStateMapOf<String, Boolean>()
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

    private var menuHiddenState: MutableState<List<String>> = mutableStateOf(settings.menuHidden)
    var menuHidden: List<String>
        get() = menuHiddenState.value
        set(value) {
            // Settings are written before the state, so observers of menuHidden see a value that
            // is already saved.
            settings.menuHidden = value
            menuHiddenState.value = value
        }

    private var chatDraftState: MutableState<String> = mutableStateOf(settings.chatDraft)
    var chatDraft: String
        get() = chatDraftState.value
        set(value) {
            // Every change, such as each keystroke, is also written to settings, so the draft
            // survives a restart.
            chatDraftState.value = value
            settings.chatDraft = value
        }

    private val alsoAsk = mutableStateListOf<ModelChoice>()

    // Foldable model panel state. Starts closed.
    private var autoPanelOpenState: MutableState<Boolean> = mutableStateOf(false)
    var autoPanelOpen: Boolean
        get() = autoPanelOpenState.value
        set(value) { autoPanelOpenState.value = value }
    private var togetherState: MutableState<Boolean> = mutableStateOf(settings.replyTogether)
    var together: Boolean
        get() = togetherState.value
        set(value) { togetherState.value = value; settings.replyTogether = value }
    private var modeVersionState: MutableState<Int> = mutableStateOf(0)

    // Which models would be best to ask right now.
    private var suggestionsState: MutableState<List<String>> = mutableStateOf(emptyList())
    var suggestions: List<String>
        get() = suggestionsState.value
        set(value) { suggestionsState.value = value }

    private var showLocalState: MutableState<Int> = mutableStateOf(0)
    var showLocal: Int
        get() = showLocalState.value
        set(value) { showLocalState.value = value }
    /**
     * Runs after every property above is initialized but before the ones below, so moving this
     * line changes which fields exist when learnActivePc runs.
     */
    init { learnActivePc() }

    private val localProgress = mutableStateMapOf<String, String>()
    private val localFraction = mutableStateMapOf<String, Float>()
    private var localErrorState: MutableState<String> = mutableStateOf("")
    var localError: String
        get() = localErrorState.value
        set(value) { localErrorState.value = value }
    private val ollamaLoaded = mutableStateMapOf<String, Set<String>>()

    /**
     * A fresh chat gets a random ID and the current time; currentChatId starts out equal to it.
     */
    private var chatId = UUID.randomUUID().toString()
    private var chatCreated = System.currentTimeMillis()
    private var currentChatIdState: MutableState<String> = mutableStateOf(chatId)
    var currentChatId: String
        get() = currentChatIdState.value
        set(value) { currentChatIdState.value = value }

    private val chatList = mutableStateListOf<ChatSummary>()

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

    private val scrollTargetState = mutableStateOf<Any?>(null)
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
    private val searchHits = mutableStateListOf<SearchHit>()
    private val chatHits = mutableStateListOf<ChatHits>()

    private var carrySearchState: MutableState<String> = mutableStateOf("")
    var carrySearch: String
        get() = carrySearchState.value
        set(value) { carrySearchState.value = value }
    private var searchingState: MutableState<Boolean> = mutableStateOf(false)
    var searching: Boolean
        get() = searchingState.value
        set(value) { searchingState.value = value }

    private var forwardPickState: MutableState<Int?> = mutableStateOf(null)
    var forwardPick: Int?
        get() = forwardPickState.value
        set(value) { forwardPickState.value = value }

    private var landingState: MutableState<Int?> = mutableStateOf(null)
    var landing: Int?
        get() = landingState.value
        set(value) { landingState.value = value }
    private var archiveVersionState: MutableState<Int> = mutableStateOf(0)

    private var settingsStart: String = ""

    // Which brand mark is showing over the top of the hub right now.
    private var brandOpenState: MutableState<String> = mutableStateOf("")
    var brandOpen: String
        get() = brandOpenState.value
        set(value) { brandOpenState.value = value }

    private val queued = mutableStateListOf<Queued>()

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
                    ?.bufferedReader()?.readText().orEmpty()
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
                    settingsVersionState.value++
                    desktopPairStatus = "Connected."
                }.onFailure { desktopPairStatus = it.message ?: "Could not connect." }
            }
        }
    }

    class Queued(val text: String, val pictures: List<Attachment>)
}
