package com.pelnono.chat

/** The browser jobs on the active PC still waiting for the user's approval. Throws when the PC
 *  can't be reached. */
fun fetchBrowserJobs(s: ProviderSettings): List<BrowserJobAsk> {
    val a = pcJson(s, "/ember/browser/jobs", timeout = 15_000).optJSONArray("jobs") ?: return emptyList()
    return (0 until a.length()).mapNotNull { i ->
        val j = a.optJSONObject(i) ?: return@mapNotNull null
        val sites = j.optJSONArray("sites")
        BrowserJobAsk(j.optString("id").ifBlank { return@mapNotNull null }, j.optString("goal"),
            (0 until (sites?.length() ?: 0)).map { sites!!.optString(it) })
    }
}
