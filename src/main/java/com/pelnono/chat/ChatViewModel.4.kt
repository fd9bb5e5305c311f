package com.pelnono.chat

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    val settings = ProviderSettings(application)
    val main = Handler(Looper.getMainLooper())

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
        viewModelScope.launch(Dispatchers.IO) { learnPcs(others, this@ChatViewModel) }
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

    // models Ollama has loaded, per PC url
    val ollamaLoaded = mutableStateMapOf<String, Set<String>>()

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
}
