package com.pelnono.chat

import android.app.Application
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    val settings = ProviderSettings(application)

    internal val main = Handler(Looper.getMainLooper())

    private val resumed = MutableStateFlow(false)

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

    private var pcsToldAt = 0L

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
        }
    }

    fun togglePcShown(url: String) {
        if (url.equals(settings.desktopUrl.trim(), ignoreCase = true)) {
            // Hiding the PC in use: switch to another shown one first.
            val next = shownOtherPcs().firstOrNull() ?: return
            settings.setPcShown(url, false)
            settings.switchPc(next.url)
            settings.setPcShown(next.url, false)
            keyChanged(Provider.DESKTOP)
            pcSwitched()
        } else {
            settings.setPcShown(url, !settings.pcShown(url))
        }
        // Bumping this recomposes readers of shownOtherPcs.
        archiveVersion += 1
    }

    fun pcSwitched() { learnActivePc(); LanRoute.forget() }

    val localProgress: SnapshotStateMap<String, String> = mutableStateMapOf()

    val localFraction: SnapshotStateMap<String, Float> = mutableStateMapOf()

    var localError by mutableStateOf("")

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
                val active = settings.savedPcs().firstOrNull { it.url.equals(settings.desktopUrl.trim(), true) }
                val mine = if (provider == Provider.DESKTOP && active?.kind?.contains("Ember CLI") == true) {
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

}
