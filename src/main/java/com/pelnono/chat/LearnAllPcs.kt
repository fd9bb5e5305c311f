package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Ask every OTHER saved computer who it is and what it has, and record each answer in the
 *  settings. Computers that can't be reached are skipped. */
suspend fun learnAllPcs(others: List<ProviderSettings.SavedPc>, model: ChatViewModel) {
    for (pc in others) {
        // Any failure for one computer is swallowed, so the loop moves on to the next.
        runCatching {
            val conn = (URL("${model.settings.baseForPc(pc.url)}/ember/media/hello").openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 20_000
                setRequestProperty("Authorization", "Bearer ${model.settings.keyForPc(pc.url)}")
            }
            if (conn.responseCode in 200..299) {
                val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                val v = json.optString("version")
                // Null when "has" is absent, rather than an empty list.
                val has = json.optJSONArray("has")?.let { a -> (0 until a.length()).map { a.optString(it) } }
                // Kind "desktop" with version "2.1" records "desktop · 2.1"; a blank version
                // records just the kind.
                model.settings.learnPc(pc.url, json.optString("name"), json.optString("kind") + if (v.isNotBlank()) " · $v" else "", has)
            }
        }
    }
    // Bumped once after the loop, not per computer.
    model.main.post { model.settingsVersion++ }
    model.refreshOtherPcModels()
}
