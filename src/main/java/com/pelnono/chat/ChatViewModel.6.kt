package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatViewModel(app: Application) : AndroidViewModel(app) {
    private val settings = ProviderSettings(app)
    private val main = Handler(Looper.getMainLooper())
    // Set once the user opens a chat themselves; a new day then doesn't start a fresh chat.
    private var pickedByYou = false
    private val messages = mutableStateListOf<UiMsg>()
    private val alsoAsk = mutableStateListOf<ModelChoice>()
    private var chatId: String
    private var chatCreated: Long = 0
    val chatList = mutableStateListOf<ChatSummary>()
    private var customTitle: String? = null

    private fun useChatsOwnModel() {
        // Make the model this chat used active again; if it isn't offered any more, fall back to
        // any available one.
        val theirs = effectiveModel()
            ?: messages.lastOrNull { !it.model.isNullOrBlank() }?.model
            ?: return
        if (theirs == activeModel) return
        val provider = modelChoices().firstOrNull { it.model == theirs }
            ?: if (theirs.startsWith("@")) ModelChoice(Provider.DESKTOP, theirs) else null
        // Neither offered nor a desktop model: switch to the first available model instead.
        if (provider == null) { useChatsOwnModelAnyoneAvailable(); return }
        settings.active = provider.provider
        settings.activeModel = provider.model
        setActive(provider.provider)
        activeModel = provider.model
    }

    private fun useChatsOwnModelAnyoneAvailable() {
        // With no choices at all, the active model stays as it is.
        val fallback = modelChoices().firstOrNull() ?: return
        settings.active = fallback.provider
        settings.activeModel = fallback.model
        setActive(fallback.provider)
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

    private fun persist() {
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

    private val syncingState = mutableStateOf(false)

    var syncing: Boolean
        get() = syncingState.value
        set(value) { syncingState.value = value }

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
    private var shareJob: Job? = null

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
            setScrollTarget(scrollTo)
            return
        }
        Speaker.stop()
        viewModelScope.launch(Dispatchers.IO) {
            // A chat that can't be loaded leaves the current one on screen.
            val loaded = ChatStore.load(getApplication(), id) ?: return@launch
            main.post {
                showChat(id, loaded)
                setScrollTarget(scrollTo)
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
    private val searchOpenState = mutableStateOf(false)
    private val searchQueryState = mutableStateOf("")
    private val dateFromState = mutableStateOf<Long?>(null)
    private val dateToState = mutableStateOf<Long?>(null)
    val searchHits = mutableStateListOf<SearchHit>()
    val chatHits = mutableStateListOf<ChatHits>()
    private val carrySearchState = mutableStateOf("")
    private val searchingState = mutableStateOf(false)

    var searchOpen: Boolean
        get() = searchOpenState.value
        set(value) { searchOpenState.value = value }

    var searchQuery: String
        get() = searchQueryState.value
        set(value) { searchQueryState.value = value }

    var dateFrom: Long?
        get() = dateFromState.value
        set(value) { dateFromState.value = value }

    var dateTo: Long?
        get() = dateToState.value
        set(value) { dateToState.value = value }

    var carrySearch: String
        get() = carrySearchState.value
        set(value) { carrySearchState.value = value }

    var searching: Boolean
        get() = searchingState.value
        set(value) { searchingState.value = value }

    /**
     * Every change to the range or query reruns the search at once.
     */
    fun setDateRange(from: Long?, to: Long?) { dateFrom = from; dateTo = to; runSearch() }
    fun updateSearch(q: String) { searchQuery = q; runSearch() }
}
