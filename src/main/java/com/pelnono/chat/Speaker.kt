package com.pelnono.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.Locale

/**
 * Reads chat replies out loud, in the app's own language.
 */
object Speaker {

    // Utterance-id prefix for synthesize-to-file requests.
    private const val FILE = "file#"

    // The Android engine, created in init.
    private var tts: TextToSpeech? = null
    private var ready = false
    internal val main = Handler(Looper.getMainLooper())
    private lateinit var appCtx: Context

    enum class SystemVoice { UNKNOWN, OK, NO_ENGINE, NO_LANGUAGE }
    var systemVoice by mutableStateOf(SystemVoice.UNKNOWN); private set

    /** True once a reply could not be spoken because the phone has no usable
        TTS engine or no voice for the active language. */
    var needsVoice by mutableStateOf(false)
    var speakingId by mutableStateOf<String?>(null); private set

    fun init(ctx: Context) {
        appCtx = ctx.applicationContext
        if (tts != null) return
        // The init callback can run before `tts` is assigned, so a null engine here counts as
        // NO_ENGINE rather than crashing.
        tts = TextToSpeech(appCtx) { s ->
            ready = s == TextToSpeech.SUCCESS
            val engine = tts
            val verdict = when {
                !ready || engine == null || engine.engines.isEmpty() -> SystemVoice.NO_ENGINE
                engine.isLanguageAvailable(Locale.getDefault()) < TextToSpeech.LANG_AVAILABLE -> SystemVoice.NO_LANGUAGE
                else -> SystemVoice.OK
            }
            // systemVoice is Compose state, so it is written on the main thread; the callback may
            // run elsewhere.
            main.post { systemVoice = verdict }
            if (!ready) return@TextToSpeech
            tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) { if (id != null) onChunkDone(id) }
                override fun onError(id: String?) { if (id != null) onChunkDone(id, false) }

                /** Advance the reading position as each chunk finishes. */
                private fun onChunkDone(utteranceId: String, ok: Boolean = true) {
                    // File-synthesis ids never belong to a reply; they only fire the callback
                    // registered in toFile.
                    if (utteranceId.startsWith(FILE)) {
                        toFileDone.remove(utteranceId)?.let { main.post { it(ok) } }
                        return
                    }
                    val r = reading ?: return
                    // Chunks from a reply that stop() or a newer speak() replaced are ignored.
                    if (!utteranceId.startsWith(r.id + '#')) return
                    // For id "abc" and utterance "abc#3", suffix is "3", so at becomes 4.
                    val suffix = utteranceId.substring(r.id.length + 1)
                    // The last chunk is tagged "end" instead of its index, which marks the whole
                    // reply finished.
                    if (suffix == "end") { main.post { if (reading === r) { speakingId = null; reading = null } }
                        return }
                    val done = suffix.toIntOrNull() ?: return
                    r.at = done + 1
                }
            })
            // Speak a request that arrived before the engine warmed up.
            val (id, text) = queued ?: return@TextToSpeech
            // Cleared before speaking; engine is now ready, so speak() will not queue it again.
            queued = null
            speak(id, text)
        }
    }

    /**
     * Holds one request only; a later one before warm-up replaces it.
     */
    private var queued: Pair<String, String>? = null

    /** Called when the app leaves the foreground: snapshot whatever is
     *  part-way through the reply, stop the engine, and keep just the
     *  unspoken tail. */
    fun pauseForBackground() {
        val r = reading ?: return
        // Speech already finished, so there is nothing to resume.
        if (speakingId == null) return
        // With 5 parts and at = 2, parts 2..4 remain; the chunk cut mid-word is re-spoken whole.
        val remaining = r.parts.drop(r.at)
        stop()  // clears reading
        // Built from r captured above because stop() has already nulled reading.
        if (remaining.isNotEmpty()) paused = Reading(r.id, remaining, r.agent)
    }

    /** Called when the app comes back: continue a backgrounded reply from
     *  where it broke off, re-speaking the unspoken tail as one string. */
    fun resumeFromBackground() {
        val remaining = paused ?: return
        paused = null
        // The joined tail is cleaned and chunked again by speak().
        speak(remaining.id, remaining.parts.joinToString(" "), remaining.agent)
    }

    /** The Google voices installed on this phone (empty before the engine
        is ready). */
    fun phoneVoices(): List<Voice> =
        if (ready) AgentVoices.googleVoices(tts) else emptyList()

    fun speak(id: String, text: String, agent: String? = null) {
        // Clearing paused keeps a later resume from replaying an older reply.
        stop()
        paused = null
        Dictation.soundBack(appCtx)
        val cleaned = clean(text)
        if (cleaned.isEmpty()) return
        // Speak through the Android engine.
        systemSpeak(id, cleaned, agent)
    }


    private fun systemSpeak(id: String, cleaned: String, agent: String?) {
        if (systemVoice == SystemVoice.NO_ENGINE || systemVoice == SystemVoice.NO_LANGUAGE) {
            // No usable engine or language: ask for a voice instead.
            needsVoice = true
            return
        }
        val engine = tts ?: return
        if (!ready) { queued = id to cleaned; return }
        // Each agent gets its own Google voice, else the engine default.
        runCatching {
            // If setting the voice throws, the engine keeps its current voice.
            engine.voice = agent?.let { AgentVoices.googleFor(appCtx, engine, it) }
                ?: engine.defaultVoice
        }
        // Long replies chunk at sentence boundaries, under the engine's own cap.
        val max = minOf(400, TextToSpeech.getMaxSpeechInputLength() - 100)
        val parts = chunk(cleaned, max)
        if (parts.isEmpty()) return
        speakingId = id
        reading = Reading(id, parts, agent)
        parts.forEachIndexed { i, part ->
            val uid = if (i == parts.lastIndex) "$id#end" else "$id#$i"
            engine.speak(part, TextToSpeech.QUEUE_ADD, null, uid)
        }
    }

    /** A reply being read aloud, in chunks: the listener advances `at`, and
     *  resuming after backgrounding re-speaks only the unspoken tail.
     */
    internal class Reading(val id: String, val parts: List<String>, val agent: String?) {
        /**
         * Written from the engine's listener thread, read on the main thread.
         */
        @Volatile var at = 0
    }
    @Volatile internal var reading: Reading? = null
    /** A reply cut off mid-read by backgrounding, awaiting a resume. */
    private var paused: Reading? = null

    /** Open the phone's TTS installer so the user can add a language
        (Google Text-to-Speech → install / download the voice data). */
    fun installSystemVoice(ctx: Context) {
        val payload = if (systemVoice == SystemVoice.NO_LANGUAGE)
            listOf(Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)) else emptyList()
        val store = listOf(
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts")),
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts")),
        )
        for (i in payload + store) {
            // Targets are tried in order and the first that launches wins; a missing handler
            // throws and is skipped. NEW_TASK allows a non-Activity context.
            val ok = runCatching { ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess
            if (ok) return
        }
    }

    internal val toFileDone = java.util.concurrent.ConcurrentHashMap<String, (Boolean) -> Unit>()

    /**
     * Synthesize [text] to an audio file for the sound check. Returns true if
     * the request was handed to the engine; [done] fires when the engine
     * finishes.
     */
    internal fun toFile(text: String, file: File, raw: Boolean = false, done: (Boolean) -> Unit): Boolean {
        val engine = tts ?: return false
        if (!ready || systemVoice == SystemVoice.NO_ENGINE || systemVoice == SystemVoice.NO_LANGUAGE) return false
        val clean = if (raw) text else clean(text)
        if (clean.isEmpty()) return false
        // nanoTime gives each request its own id under the FILE prefix.
        val id = FILE + System.nanoTime()
        // Registered before the call so an early completion still finds its callback.
        toFileDone[id] = done
        val rc = runCatching { engine.synthesizeToFile(clean, Bundle(), file, id) }.getOrDefault(TextToSpeech.ERROR)
        // Dropped on rejection so no stale callback lingers.
        if (rc != TextToSpeech.SUCCESS) { toFileDone.remove(id); return false }
        return true
    }


    fun stop() {
        reading = null
        tts?.stop()
        speakingId = null
    }

    /** Sentence for the agent-voice sound check, in the app's language. */
    fun sample(): String = when (Locale.getDefault().language) {
        "es" -> "¡Hola! Soy Ember y así sueno."
        "fr" -> "Bonjour ! Je suis Ember, voici ma voix."
        "de" -> "Hallo! Ich bin Ember, so klinge ich."
        "it" -> "Ciao! Sono Ember, questa è la mia voce."
        "pt" -> "Olá! Eu sou a Ember, esta é a minha voz."
        "ru" -> "Привет! Я Ember, вот мой голос."
        "nl" -> "Hallo! Ik ben Ember, zo klink ik."
        else -> "Hello! This is Ember, reading your replies."
    }

    /**
     * Code blocks go first, before their backticks are stripped. "[docs](url)" becomes "docs".
     */
    internal fun clean(s: String): String =
        s.replace(Regex("```[\\s\\S]*?```"), " (code) ") // speak code as "code"
            .replace(Regex("[*_#`>|]"), "")              // strip markdown marks
            .replace(Regex("\\[(.*?)]\\((.*?)\\)"), "$1")// link text only
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Sentence-boundary split so no piece exceeds [max] chars. */
    internal fun chunk(s: String, max: Int): List<String> {
        val out = ArrayList<String>()
        var cur = StringBuilder()
        // Splits on whitespace after . ! or ?, keeping the punctuation with its sentence.
        for (sentence in s.split(Regex("(?<=[.!?])\\s+"))) {
            // The +1 counts the space appended after each sentence.
            if (cur.length + sentence.length + 1 > max && cur.isNotEmpty()) {
                out.add(cur.toString())
                cur = StringBuilder()
            }
            // A sentence longer than max is hard-cut into max-sized pieces.
            if (sentence.length > max) {
                sentence.chunked(max).forEach { out.add(it) }
            } else {
                cur.append(sentence).append(' ')
            }
        }
        if (cur.isNotBlank()) out.add(cur.toString().trim())
        // Empty or blank input yields an empty list.
        return out
    }
}
