package com.pelnono.chat

/**
 * Refresh the model list of each given saved PC. Each PC's `/ember/ollama` is tried
 * first; an Ember CLI PC that doesn't answer it falls back to its OpenAI-shaped
 * `/models`. A fetch error leaves that PC's existing list. Afterwards the settings
 * version is bumped so the warm/cold dots repaint.
 */
fun ChatViewModel.refreshOtherPcModelsNow(pcs: List<ProviderSettings.SavedPc>) {
    for (pc in pcs) {
        try {
            // ── /ember/ollama ──
            val st = java.net.URL(settings.baseForPc(pc.url) + "/ember/ollama").openConnection() as java.net.HttpURLConnection
            st.connectTimeout = 15000; st.readTimeout = 20000
            st.setRequestProperty("Authorization", "Bearer " + settings.keyForPc(pc.url))
            if (st.responseCode in 200..299) {
                val r = org.json.JSONObject(st.inputStream.bufferedReader().use { it.readText() })
                val arr = r.optJSONArray("models")
                // A missing "models" array gives an empty list; blank names are dropped.
                val raw = (0 until (arr?.length() ?: 0)).map { arr?.optString(it) ?: "" }.filter { it.isNotBlank() }
                val cli = pc.kind.contains("Ember CLI")
                // Names from non-CLI PCs get the "ollama/" prefix; Ember CLI names are kept as
                // returned.
                settings.setPcModels(pc.url, raw.map { if (cli) it else "ollama/" + it })
                main.post { ollamaOn[pc.url] = r.optBoolean("running") } // warm/cold visible without opening the dialog
            } else if (pc.kind.contains("Ember CLI")) {
                // ── Ember CLI: /models (OpenAI shape) ──
                val c = java.net.URL(settings.baseForPc(pc.url) + "/models").openConnection() as java.net.HttpURLConnection
                c.connectTimeout = 15000; c.readTimeout = 20000
                c.setRequestProperty("Authorization", "Bearer " + settings.keyForPc(pc.url))
                if (c.responseCode in 200..299) {
                    val r = org.json.JSONObject(c.inputStream.bufferedReader().use { it.readText() })
                    val arr = r.optJSONArray("data")
                    val raw = (0 until (arr?.length() ?: 0)).map { arr?.getJSONObject(it)?.optString("id") ?: "" }.filter { it.isNotBlank() }
                    // Only ids starting with "ollama/", or with a ':' and no '/', are kept.
                    // Example: "x:7b" stays, "org/x" goes.
                    settings.setPcModels(pc.url, raw.filter { it.startsWith("ollama/") || (it.contains(':') && !it.contains('/')) })
                }
            } else if (st.responseCode == 404) {
                // No /ember/ollama on this PC — its list is empty.
                settings.setPcModels(pc.url, emptyList())
            }
            // else leave the existing list.
        } catch (e: Throwable) { /* best-effort — a fetch error leaves the existing list */ }
    }
    // Posted once after the loop, even when every PC failed.
    main.post { settingsVersion++ } // repaint savedPcs() so the warm dots update
}
