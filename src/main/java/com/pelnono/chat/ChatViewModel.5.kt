package com.pelnono.chat

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    val settings = ProviderSettings(application)

    private var sessionId = UUID.randomUUID().toString()

    val messages = mutableStateListOf<UiMsg>()
    /** Agents also asked on this turn. */
    private val alsoAsk = mutableStateListOf<ModelChoice>()

    private var chatId = UUID.randomUUID().toString()

    private var chatCreated: Long = 0L

    var currentChatId by mutableStateOf<String?>(null); private set

    val chatList = mutableStateListOf<ChatSummary>()

    /** The order the user gave each list. Missing from the map = the default order. */
    private val order = mutableStateMapOf<String, List<String>>()

    var scrollTarget by mutableStateOf("chat")
    private var customTitle = ""

    fun refreshOtherPcModels() {
        // Lower-casing with Locale.ROOT keeps URL lookups independent of the device locale.
        PcNames.byUrl = settings.savedPcs().associate { it.url.lowercase(Locale.ROOT) to it.name }
        // Only PCs that can serve models: those with ollama or the Ember CLI.
        val pcs = settings.pcsShown().filter { "ollama" in it.has || it.kind.contains("Ember CLI") }
        if (pcs.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            loadPcModels(pcs)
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
        val previous = ModelChoice(active, activeModel)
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
        alsoAsk.toList().forEachIndexed { _, c ->
            if (c.provider != Provider.LOCAL && c.provider != Provider.DESKTOP) {
                val list = settings.models(c.provider)
                // Only the part before "#" has to be offered by the provider.
                if (list.isNotEmpty() && c.model.substringBefore("#") !in list) {
                    val now = ModelChoice(c.provider, list.first())
                    val taken = alsoAsk.any { it.model == now.model }
                    // The index is looked up fresh because earlier removals in this loop shift
                    // positions.
                    val index = alsoAsk.indexOf(c)
                    // If the replacement model is already also-asked, the stale entry is removed
                    // so the same model is never listed twice.
                    if (taken) alsoAsk.removeAt(index) else alsoAsk[index] = now
                    // Keeps chatFirst pointing at a model that still exists.
                    if (first == c.model) chatFirst = now.model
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
                step = m.step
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
}
