package com.pelnono.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** The live model lists: the PC's OpenAI-shaped list, ChatGPT's list for the signed-in account,
 *  and the on-device models. */
object ModelCatalog {
    class Lists(val chat: List<String>, val image: List<String>)

    /** Blocking; throws when the list can't be had. */
    fun fetch(s: ProviderSettings, p: Provider, tokens: ChatGptSignIn.Tokens?): Lists = when (p) {
        Provider.LOCAL -> Lists(LocalLlm.models.map { it.id }, emptyList())
        Provider.DESKTOP -> {
            val c = URL("${s.desktopBase()}/v1/models").openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 20000
            c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
            c.emberDevice(s)
            split(ids(c, "data", "id"))
        }
        Provider.CHATGPT -> {
            val t = tokens ?: throw Exception("Not signed in. Open Settings and tap “Sign in with ChatGPT”.")
            val c = URL("${ChatGptSignIn.apiBase}/codex/models").openConnection() as HttpURLConnection
            c.connectTimeout = 15000; c.readTimeout = 20000
            c.setRequestProperty("Authorization", "Bearer ${t.access}")
            c.setRequestProperty("chatgpt-account-id", t.account)
            split(ids(c, "models", "slug"))
        }
    }

    /** With no earlier list: all of the user's own PC, else the provider's default (or the first). */
    fun defaults(p: Provider, live: List<String>): List<String> = when {
        p == Provider.DESKTOP -> live
        p.defaultModel in live -> listOf(p.defaultModel)
        else -> live.take(1)
    }

    private fun ids(c: HttpURLConnection, array: String, field: String): List<String> {
        ChatApi.checkStatus(c)
        val a = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText()).optJSONArray(array)
        return (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it)?.optString(field) }.filter { it.isNotBlank() }.distinct()
    }

    /** Picture makers go to the image list, the rest to the chat list. */
    private fun split(all: List<String>): Lists {
        val image = all.filter { id -> listOf("image", "dall-e", "flux", "diffusion", "sdxl").any { it in id.lowercase() } }
        return Lists(all - image.toSet(), image)
    }
}
