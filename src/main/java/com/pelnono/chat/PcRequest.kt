package com.pelnono.chat

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * One request to a PC at [url] with its access [key]: a GET, or a JSON POST when [body] is given.
 * A non-2xx answer throws "HTTP <code>: <the PC's own message>", which [plainly] reads.
 */
internal fun pcRequest(s: ProviderSettings, url: String, key: String, pc: String? = null,
                       body: JSONObject? = null, timeout: Int = 30_000): HttpURLConnection {
    // A blank base leaves only the path, which is no address at all.
    if (!url.startsWith("http")) throw Exception("No PC ID set for Ember Desktop. Open Settings to add the one shown in the Ember Desktop window.")
    val c = URL(url).openConnection() as HttpURLConnection
    c.connectTimeout = 15_000
    c.readTimeout = timeout
    c.setRequestProperty("Authorization", "Bearer $key")
    c.emberDevice(s, pc)
    if (body != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }
    val code = c.responseCode
    if (code !in 200..299) {
        // The PC says why as {"error": {"message": …}} or {"error": "…"}.
        val said = runCatching {
            val j = JSONObject(c.errorStream.bufferedReader(Charsets.UTF_8).readText())
            j.optJSONObject("error")?.optString("message") ?: j.optString("error")
        }.getOrNull().orEmpty()
        throw IOException("HTTP $code: " + said.ifBlank { c.responseMessage.orEmpty() })
    }
    return c
}

/** The answer of the active PC to a request on [path]. */
internal fun pcJson(s: ProviderSettings, path: String, body: JSONObject? = null, timeout: Int = 30_000): JSONObject =
    JSONObject(pcRequest(s, s.desktopBase() + path, s.desktopKey(), null, body, timeout)
        .inputStream.bufferedReader(Charsets.UTF_8).readText())
