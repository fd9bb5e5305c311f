package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** The ChatGPT back end for a signed-in account: streamed replies with web search and pictures. */
object ChatApi {
    /** One turn; [images] are base64 pictures. */
    class Msg(val role: String, val text: String, val images: List<String> = emptyList())

    class HttpError(val code: Int, message: String?) : Exception(message)

    fun stream(
        t: ChatGptSignIn.Tokens,
        model: String,
        sessionId: String,
        history: List<Msg>,
        onDelta: (String) -> Unit,
        onImage: (String) -> Unit,
        force: Boolean,
        onSource: (Source) -> Unit,
        onImageStart: () -> Unit,
        onAlive: () -> Unit,
    ) {
        val input = JSONArray()
        history.forEach { m ->
            val content = JSONArray()
            val mine = m.role == "assistant"
            content.put(JSONObject().put("type", if (mine) "output_text" else "input_text").put("text", m.text))
            m.images.forEach { content.put(JSONObject().put("type", "input_image").put("image_url", dataUrl(it))) }
            input.put(JSONObject().put("type", "message").put("role", if (m.role == "system") "developer" else m.role).put("content", content))
        }
        val body = JSONObject()
            .put("model", model)
            .put("instructions", SYSTEM_PROMPT)
            .put("input", input)
            .put("tools", JSONArray().put(JSONObject().put("type", "web_search")).put(JSONObject().put("type", "image_generation")))
            // A search asked for by the user is forced; otherwise the model decides.
            .put("tool_choice", if (force) JSONObject().put("type", "web_search") else "auto")
            .put("stream", true)
            .put("store", false)
        val c = URL("${ChatGptSignIn.apiBase}/codex/responses").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 20000; c.readTimeout = 300000
        c.setRequestProperty("Authorization", "Bearer ${t.access}")
        c.setRequestProperty("chatgpt-account-id", t.account)
        c.setRequestProperty("session_id", sessionId)
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "text/event-stream")
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        checkStatus(c)
        events(c) { e ->
            onAlive()
            when (e.optString("type")) {
                "response.output_text.delta" -> onDelta(e.optString("delta"))
                "response.output_text.annotation.added" -> e.optJSONObject("annotation")
                    ?.takeIf { it.optString("type") == "url_citation" }
                    ?.let { onSource(Source(it.optString("title").ifBlank { it.optString("url") }, it.optString("url"))) }
                "response.image_generation_call.in_progress" -> onImageStart()
                "response.output_item.done" -> e.optJSONObject("item")
                    ?.takeIf { it.optString("type") == "image_generation_call" }
                    ?.optString("result")?.takeIf { it.isNotBlank() }?.let(onImage)
                "response.failed", "error" -> {
                    val err = e.optJSONObject("response")?.optJSONObject("error") ?: e.optJSONObject("error") ?: e
                    throw Exception(err.optString("message").ifBlank { "The reply failed." })
                }
                "response.completed" -> return
            }
        }
    }

    /** Throws [HttpError] with the service's own message unless the answer is a success. */
    internal fun checkStatus(c: HttpURLConnection) {
        val code = c.responseCode
        if (code in 200..299) return
        val raw = c.errorStream?.bufferedReader()?.readText().orEmpty()
        val j = runCatching { JSONObject(raw) }.getOrNull()
        val msg = j?.optJSONObject("error")?.optString("message")?.ifBlank { null }
            ?: j?.optString("detail")?.ifBlank { null }
            ?: j?.optString("error")?.ifBlank { null }
            ?: raw.ifBlank { "HTTP $code" }
        throw HttpError(code, msg)
    }

    /** Reads server-sent events, handing each JSON `data:` line to [each]; stops at `[DONE]`. */
    internal inline fun events(c: HttpURLConnection, each: (JSONObject) -> Unit) {
        c.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
            while (true) {
                val line = r.readLine() ?: break
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                if (data.isNotEmpty()) each(JSONObject(data))
            }
        }
    }

    /** A data URL for a base64 picture, its type read from the first bytes. */
    internal fun dataUrl(b64: String): String {
        val type = when {
            b64.startsWith("iVBOR") -> "image/png"
            b64.startsWith("R0lG") -> "image/gif"
            b64.startsWith("UklG") -> "image/webp"
            else -> "image/jpeg"
        }
        return "data:$type;base64,$b64"
    }
}
