package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class ChatViewModel(app: Application) : AndroidViewModel(app) {

    // A message typed while a reply was still coming in, waiting to be sent.
    class Queued(val text: String, val pictures: List<Attachment>)

    private var queueWatch: Job? = null
    val main = Handler(Looper.getMainLooper())
    private var sessionId = UUID.randomUUID().toString()
    private val resumed = MutableStateFlow(true)
    val messages: SnapshotStateList<UiMsg> = mutableStateListOf()
    val pending: SnapshotStateList<Attachment> = mutableStateListOf()
    val pendingFiles: SnapshotStateList<PickedDoc> = mutableStateListOf()
    val alsoAsk: SnapshotStateList<ModelChoice> = mutableStateListOf()
    private var chatId = UUID.randomUUID().toString()
    private var chatCreated = System.currentTimeMillis()
    private var customTitle = ""
    val queued: SnapshotStateList<Queued> = mutableStateListOf()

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

    fun signOut() {
        ChatGptSignIn.clear(getApplication())
        setTokens(null)
        settingsVersion++
    }

    fun newChat() {
        Speaker.stop()
        alsoAsk.clear()
        messages.clear()
        pending.clear()
        chatId = UUID.randomUUID().toString()
        refreshBusy()
        setCurrentChatId(chatId)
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
        setCurrentChatId(chatId)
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
        setSuggestions(emptyList())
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
        val files = pending.toList()
        // Files are folded into what the model reads, shown as a line in the
        // bubble. The opened text rides along so they can be looked at later.
        val docs = pendingFiles.toList()
        pendingFiles.clear()
        // With files "a.pdf" and "b.txt" this is "\n📄 a.pdf\n📄 b.txt". The outer trim drops the
        // leading newline when no text was typed.
        val fileLine = docs.joinToString("") { "\n📄 ${it.name}" }
        val mine = UiMsg("user", (text.trim() + fileLine).trim(), files)
        // A file whose text comes back null is still named in the bubble but adds no details.
        for (d in docs) fileText(d)?.let { mine.details.add("file:${d.name}\n$it") }
        messages.add(mine)
        pending.clear()
        if (files.isNotEmpty()) {
            // Runs in the background; the reply below does not wait on it.
            val ctx = getApplication<Application>()
            viewModelScope.launch(Dispatchers.IO) {
                sendInBackground(files, ctx)
            }
        }
        // Index of the user message just added.
        val asked = messages.size - 1
        val send = apiHistory(asked)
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
        var s = false
        val leadSearches = pr.searchesOnItsOwn
        if (!leadSearches) {
            if (webSearchMode == "always" || (webSearchMode == "auto" && SearchPolicy.needsSearch(text))) s = true
        }
        val side = alsoAsk.isNotEmpty()
        if (side && together) {
            // Every other model is asked the same question too.
            respond(reply, send, pr, name, s)
            for (c in alsoAsk.toList()) {
                val theirs = UiMsg("assistant", "", model = c.model)
                messages.add(theirs)
                // Side models never search, and each reads the history as its own model sees it.
                respond(theirs, apiHistoryAs(asked, c.model), c.provider, c.model, false)
            }
        } else {
            respond(reply, send, pr, name, s, side)
        }
    }

    private fun askTheOthers() {
        val extras = alsoAsk.toList()
        viewModelScope.launch {
            for (c in extras) {
                val mine = UiMsg("assistant", "", model = c.model)
                messages.add(mine)
                val asked = messages.size - 2
                val sent = apiHistoryAs(asked, c.model)
                respond(mine, sent, c.provider, c.model, false)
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
        val mode = chatMode
        val lead = chosen.firstOrNull { it.model == chatLead } ?: main
        val leadName = agentName(lead.model)
        val pronoun = speaker()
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
}
