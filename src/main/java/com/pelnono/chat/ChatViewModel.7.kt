package com.pelnono.chat

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    private var searchJob: Job? = null
    internal val main = Handler(Looper.getMainLooper())
    val chatList = mutableStateListOf<ChatSummary>()
    val messages = mutableStateListOf<UiMsg>()

    private var customTitle: String? = null

    private val settings = ProviderSettings(app)

    // Search results: matching messages and per-chat hit counts.
    val searchHits = mutableStateListOf<SearchHit>()
    val chatHits = mutableStateListOf<ChatHits>()

    private fun runSearch() {
        // Cancelling the previous job during its 250 ms delay drops that query, so only the last
        // keystroke's search runs and older results never overwrite newer ones.
        searchJob?.cancel()
        val q = searchQuery
        if (q.isBlank()) {
            searchHits.clear(); chatHits.clear(); setSearching(false); return
        }
        setSearching(true)
        // The dates are captured now so the search uses the range as it was when typed.
        val from = dateFrom
        val to = dateTo
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            delay(250) // debounce
            val hits = ChatStore.search(getApplication<Application>(), q, from, to)
            val chatsFound = ChatStore.countHits(getApplication<Application>(), q)
                .sortedWith(compareByDescending<ChatHits> { it.count }.thenByDescending { it.updatedAt })
            // The state lists are changed only on the main thread, so results are posted back
            // there.
            main.post {
                searchHits.clear(); searchHits.addAll(hits)
                chatHits.clear(); chatHits.addAll(chatsFound)
                setSearching(false)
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
                        UiMsg("assistant", tr("Couldn't bring that chat in: %s").format(tr(it.plainly("it didn't load")))).apply { notice = true }
                    )
                }
            }
        }
    }

    var forwardPick: Forward? by mutableStateOf(null)
    var landing: Forward? by mutableStateOf(null)

    var archiveVersion by mutableStateOf(0)
        private set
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

    var settingsStart: String = ""

    // Section folding — a part's lists can be collapsed whole.
    fun sideFolded(part: String): Boolean { archiveVersion; return settings.sideHidden("fold:$part") }
    fun toggleSideFold(part: String) { settings.setSideHidden("fold:$part", !settings.sideHidden("fold:$part")); archiveVersion++ }

    fun togglePin(key: String) {
        // The pin setting flips before syncChats runs, so the sync sees the new pin state.
        settings.setPinned(key, !settings.pinned().contains(key)); archiveVersion++; syncChats()
    }

    var brandOpen by mutableStateOf("")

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
        setSignInStatus("Opening ChatGPT sign-in…")
        val app = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                BrowserAuth.signIn(app, activity)
                main.post {
                    setSignInStatus("Signed in to ChatGPT.")
                }
            } catch (t: Throwable) {
                main.post {
                    // One more attempt before giving up, unless the screen is going away.
                    if (!retried && !activity.isFinishing) {
                        // Passing true allows exactly one retry, so repeated failures end in a
                        // status message instead of a loop.
                        signIn(activity, true)
                    } else {
                        setSignInStatus(tr("Sign-in failed: %s").format(tr(t.plainly("it didn't finish"))))
                    }
                }
            }
        }
    }
}
