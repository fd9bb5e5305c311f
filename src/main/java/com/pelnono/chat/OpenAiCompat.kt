/*
 * Turns the app's chat history into one streamed chat-completions request and passes each text
 * piece to onDelta as it arrives. The call blocks until the stream ends. A bad status, or an error
 * object inside the stream, ends it with an exception.
 */
package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Streamed chat completions from an OpenAI-shaped server, such as Ember Desktop on a PC. */
object OpenAiCompat {
    fun stream(base: String, key: String, model: String, history: List<ChatApi.Msg>, onDelta: (String) -> Unit) {
        // The system prompt always leads, ahead of every history message.
        val messages = JSONArray().put(JSONObject().put("role", "system").put("content", SYSTEM_PROMPT))
        history.forEach { m ->
            val content: Any = if (m.images.isEmpty()) m.text else JSONArray().apply {
                put(JSONObject().put("type", "text").put("text", m.text))
                m.images.forEach { put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", ChatApi.dataUrl(it)))) }
            }
            messages.put(JSONObject().put("role", m.role).put("content", content))
        }
        val body = JSONObject().put("model", model).put("messages", messages).put("stream", true)
        val c = URL("${base.trimEnd('/')}/v1/chat/completions").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        // A PC may first have to load the model, so the read wait is long.
        c.connectTimeout = 20000; c.readTimeout = 300000
        c.setRequestProperty("Authorization", "Bearer $key")
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "text/event-stream")
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        ChatApi.checkStatus(c)
        ChatApi.events(c) { e ->
            e.optJSONObject("error")?.let { throw Exception(it.optString("message").ifBlank { "The reply failed." }) }
            // Only the first choice's delta is read. Chunks whose content is missing, empty or not
            // a string are skipped.
            val d = e.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta")?.opt("content")
            if (d is String && d.isNotEmpty()) onDelta(d)
        }
    }
}
