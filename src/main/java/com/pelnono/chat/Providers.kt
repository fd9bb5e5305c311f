package com.pelnono.chat

import java.net.HttpURLConnection

private const val BASE_PROMPT =
    "You are chatting with the user on their phone. " +
    "The app carrying this conversation is called Ember; it is not you. " +
    "Never call yourself Ember or answer to that name — you are the model you are, " +
    "and you say so plainly if asked. " +
    "Be clear and direct."

const val DEFAULT_BRIDGE = "https://bridge-host.example/bridge"

/** Tells the model it can ask for a picture on a line of its own; that line is
 *  drawn and shown under the reply. */
const val IMAGE_HINT =
    " You can make pictures: when one would help or is asked for, put a line of its own " +
    "in your reply like [image: a detailed description of the picture], " +
    "and it will be drawn and shown under your message."

/** Identifies this device to the PC; the device id is tied to [pc], or to the
 *  pinned PC when none is given. */
fun HttpURLConnection.emberDevice(s: ProviderSettings, pc: String? = null) {
    // With no pc given, the id is the one tied to the pinned PC.
    setRequestProperty("X-Ember-Device", s.deviceIdFor(pc ?: s.pinnedUrl()))
    setRequestProperty("X-Ember-Device-Name", s.deviceName())
}

/** The user's own language, from the phone's locale, or "" if it has none. */
private fun phoneLanguage(): String {
    val l = java.util.Locale.getDefault()
    // Names in English, so the model reads them the same everywhere.
    val name = l.getDisplayLanguage(java.util.Locale.ENGLISH).ifBlank { return "" }
    val region = l.getDisplayCountry(java.util.Locale.ENGLISH)
    // The region tells the model which variety of the language is meant.
    return if (region.isNotBlank()) "$name ($region)" else name
}

/**
 * A getter, not a stored value: locale and history are read again on every use, so a change
 * applies to the next request.
 */
val SYSTEM_PROMPT: String get() {
    val lang = phoneLanguage()
    // English phones get no language clause; startsWith also covers names with a region, like
    // "English (United Kingdom)".
    val langClause = if (lang.isNotBlank() && !lang.startsWith("English"))
        "$BASE_PROMPT Answer in $lang, the language of the user's phone, " +
        "unless the user writes in another language or asks for one."
    else BASE_PROMPT
    val history = PersonalHistory.forPrompt()
    return "$langClause$IMAGE_HINT$history"
}

/** Providers that search the web by themselves. */
val Provider.searchesOnItsOwn: Boolean
    get() = this == Provider.CHATGPT

fun plainly(e: Throwable?, fallback: String = "Something went wrong."): String {
    val raw = e?.message ?: ""
    // A typed HttpError code wins; otherwise a 1xx–5xx status is read from text, e.g. "HTTP 429:
    // slow down" gives 429.
    val code = (e as? ChatApi.HttpError)?.code
        ?: Regex("""(?:HTTP|Error|failed \()\s*([1-5]\d\d)\b""").find(raw)?.groupValues?.get(1)?.toIntOrNull()
    // Drops the status prefix, so "HTTP 429: slow down" becomes "slow down".
    val stripped = raw.replace(Regex("""^(?:HTTP|Error)\s*\d{3}:\s*"""), "").trim()
    // The first match wins, so network failures are named before any text is passed through.
    return when {
        e is java.net.UnknownHostException || "Unable to resolve host" in raw -> "No internet connection."
        e is java.net.SocketTimeoutException || raw.contains("timed out", ignoreCase = true) -> "Your PC didn’t answer in time."
        e is java.net.ConnectException || "Failed to connect" in raw -> "Couldn’t reach your PC."
        raw.contains("not connected", ignoreCase = true) -> "Your PC isn’t online."
        raw.contains("Auth fail", ignoreCase = true) -> "Wrong SSH username, or this phone's key isn't in the PC's authorized_keys yet."
        raw.contains("connection refused", ignoreCase = true) -> "Your PC refused the connection — is SSH running there?"
        e is OutOfMemoryError -> "The phone ran out of memory for that."
        raw.isNotBlank() -> when {
            // Messages already written in plain language pass through as they are.
            Words.known(raw) -> raw
            // Judged by the status code, not by digits that happen to appear in the text.
            code == 401 || code == 403 -> "Not allowed. Sign in again in Settings."
            code == 429 -> "Too many requests right now. Wait a moment and try again."
            code != null && code >= 500 -> "The service had a problem. Try again in a moment."
            looksTechnical(stripped) -> fallback
            else -> stripped
        }
        else -> fallback
    }
}

/** Whether a message is a person's sentence or an HTTP status line. Any of
 *  these in a user-facing sentence is wrong regardless of what it describes. */
private fun looksTechnical(s: String): Boolean =
    s.isBlank() || s.length > 200 || '\n' in s || '{' in s || '<' in s ||
        listOf("Exception", "java.", "kotlin.", "android.", "org.", "okhttp", "errno", "null",
               "client_id", "nonce", "mismatch", "_").any { it in s }

/** Strips web-search citation markers that some providers inject: the
 *  link-bearing form, the private-use wrapper, and any stray private-use glyph. */
fun cleanReply(text: String): String {
    var out = text
    // Link-bearing citation first, so it is removed whole.
    out = Regex("""\s?\(\[[^\]]+]\(https?://[^)\s]+\)\)""").replace(out, "")
    // The wrapper from \uE200 to \uE201 (or the end), then any lone glyph left
    // in the private-use range.
    out = out
        .replace(Regex("\\s?\\uE200[^\\uE201]*(\\uE201|$)"), "")
        .replace(Regex("[\\uE200-\\uE2FF]"), "")
    return out
}

/** Which kind of device this is. 600dp is Android's own cut for a
 *  tablet-sized window (sw600dp). */
fun thisKind(): String {
    // The smallest width does not change when the screen rotates, so the answer stays the same in
    // both orientations.
    val sw = android.content.res.Resources.getSystem().configuration.smallestScreenWidthDp
    return if (sw >= 600) "tablet" else "phone"
}

fun thisKindTitle(): String = thisKind().replaceFirstChar { it.uppercase() }
