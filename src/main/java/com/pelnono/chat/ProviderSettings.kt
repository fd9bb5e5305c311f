package com.pelnono.chat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * The app's saved settings, in the "providers" preferences: one key per setting, lists and maps
 * as JSON text. Computers are keyed by their PC ID, compared ignoring case.
 */
class ProviderSettings(val ctx: Context) {
    private val prefs = ctx.getSharedPreferences("providers", Context.MODE_PRIVATE)

    /** A saved computer, as its hello described it. [kind] contains "Ember CLI" for CLI machines. */
    class SavedPc(val url: String, val name: String, val kind: String, val has: List<String>)

    /** A saved SSH server for the terminal. */
    class SshMachine(val name: String, val host: String, val user: String, val port: Int = 22)

    // ---- storage helpers ----
    private fun str(k: String, d: String = "") = prefs.getString(k, d) ?: d
    private fun put(k: String, v: String) = prefs.edit().putString(k, v).apply()
    private fun bool(k: String, d: Boolean = false) = prefs.getBoolean(k, d)
    private fun putBool(k: String, v: Boolean) = prefs.edit().putBoolean(k, v).apply()
    private fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
    private fun list(k: String) = strings(runCatching { JSONArray(str(k, "[]")) }.getOrNull())
    private fun putList(k: String, v: List<String>) = put(k, JSONArray(v).toString())
    private fun map(k: String) = runCatching { JSONObject(str(k, "{}")) }.getOrDefault(JSONObject())

    // Read, change and write back one JSON value; the lock keeps two threads from losing a change.
    private fun putIn(k: String, key: String, v: Any) = synchronized(lock) { put(k, map(k).put(key, v).toString()) }
    private fun mark(k: String, key: String, on: Boolean) = synchronized(lock) {
        val l = list(k) - key
        putList(k, if (on) l + key else l)
    }

    private fun id(url: String) = url.trim().lowercase(Locale.ROOT)

    // ---- models ----
    var active: Provider
        get() = Provider.entries.firstOrNull { it.name == str("active") } ?: Provider.CHATGPT
        set(v) = put("active", v.name)

    var activeModel: String
        get() = str("active_model").ifBlank { model(active) }
        set(v) = put("active_model", v)

    fun key(p: Provider): String = str("key_${p.name}")

    fun setKey(p: Provider, key: String) {
        put("key_${p.name}", key)
        // The active PC's code is also kept under its ID, so switching back to it finds the code.
        if (p == Provider.DESKTOP && desktopUrl.isNotBlank()) putIn("pc_keys", id(desktopUrl), key)
    }

    fun catalog(p: Provider): List<String> = list("catalog_${p.name}")
    fun catalogTime(p: Provider): Long = prefs.getLong("catalog_time_${p.name}", 0L)

    fun setCatalog(p: Provider, chat: List<String>, image: List<String>) {
        val now = System.currentTimeMillis()
        prefs.edit().putString("catalog_${p.name}", JSONArray(chat).toString())
            .putString("image_models_${p.name}", JSONArray(image).toString())
            .putLong("catalog_time_${p.name}", now).putLong("models_synced_at", now).apply()
    }

    fun modelsSyncedAt(): Long = prefs.getLong("models_synced_at", 0L)

    /** Whether an enabled list was ever saved for [p]. */
    fun hasModelList(p: Provider): Boolean = prefs.contains("models_${p.name}")
    fun models(p: Provider): List<String> = list("models_${p.name}")
    fun setModels(p: Provider, models: List<String>) = putList("models_${p.name}", models)

    /** The first enabled model, else the provider's preset one. */
    fun model(p: Provider): String = models(p).firstOrNull() ?: p.defaultModel

    fun showLocalModels(): Int = prefs.getInt("show_local", 0)

    fun suggestions(): List<String> = list("suggestions")
    fun setSuggestions(list: List<String>) = putList("suggestions", list)

    // ---- chat ----
    fun autoSpeak(): Boolean = bool("auto_speak")
    fun setAutoSpeak(on: Boolean) = putBool("auto_speak", on)

    /** "off", "auto" or "always". */
    fun webSearchMode(): String = str("web_search", "auto")
    fun setWebSearchMode(mode: String) = put("web_search", mode)

    fun chatDraft(): String = str("chat_draft")
    fun setChatDraft(v: String) = put("chat_draft", v)

    fun replyTogether(): Boolean = bool("reply_together")
    fun setReplyTogether(on: Boolean) = putBool("reply_together", on)

    fun menuHidden(): Boolean = bool("menu_hidden")
    fun setMenuHidden(h: Boolean) = putBool("menu_hidden", h)

    /** The chat mode of a chat: "equal" unless one was picked. */
    fun chatModeFor(key: String): String = map("chat_mode").optString(key, "equal")
    fun chatFirstFor(key: String): String = map("chat_first").optString(key)
    fun chatLeadFor(key: String): String = map("chat_lead").optString(key)
    fun setChatModeFor(key: String, v: String) = putIn("chat_mode", key, v)
    fun setChatFirstFor(key: String, v: String) = putIn("chat_first", key, v)
    fun setChatLeadFor(key: String, v: String) = putIn("chat_lead", key, v)

    /** The saved list orders, a JSON object of list name to an array of keys. */
    var chatOrder: String
        get() = str("chat_order", "{}")
        set(v) = put("chat_order", v)

    var lastChatId: String
        get() = str("last_chat")
        set(v) = put("last_chat", v)

    fun isArchived(key: String): Boolean = key in list("archived")
    fun setArchived(key: String, on: Boolean) = mark("archived", key, on)
    fun groupFolded(group: String): Boolean = group in list("folded")
    fun setGroupFolded(group: String, on: Boolean) = mark("folded", group, on)
    fun sideHidden(key: String): Boolean = key in list("side_hidden")
    fun setSideHidden(key: String, on: Boolean) = mark("side_hidden", key, on)
    fun pinned(): List<String> = list("pinned")
    fun setPinned(key: String, on: Boolean) = mark("pinned", key, on)

    var yourName: String
        get() = str("your_name")
        set(v) = put("your_name", v)
    var syncChats: Boolean
        get() = bool("sync_chats")
        set(v) = putBool("sync_chats", v)
    var keepTextCopies: Boolean
        get() = bool("text_copies")
        set(v) = putBool("text_copies", v)
    var notifyReplies: Boolean
        get() = bool("notify_replies")
        set(v) = putBool("notify_replies", v)

    // ---- computers ----
    /** The active PC: its PC ID. */
    var desktopUrl: String
        get() = str("desktop_url")
        set(v) = put("desktop_url", v)

    /** Where PC IDs are reached. */
    var bridgeUrl: String
        get() = str("bridge_url").ifBlank { DEFAULT_BRIDGE }
        set(v) = put("bridge_url", v)

    /** The token this device got when it was verified with the PC. */
    var desktopDeviceToken: String
        get() = str("account_token")
        set(v) = put("account_token", v)

    fun baseForPc(url: String): String = bridgeUrl.trim().trimEnd('/') + "/pc/" + id(url)

    fun keyForPc(url: String): String =
        if (id(url) == id(desktopUrl)) key(Provider.DESKTOP) else map("pc_keys").optString(id(url))

    /** Base URL of the active PC, "" when none is set. */
    fun desktopBase(): String = if (desktopUrl.isBlank()) "" else baseForPc(desktopUrl)
    fun desktopKey(): String = key(Provider.DESKTOP)

    /** Make [url] the active PC, carrying each PC's access code with it. */
    fun switchPc(url: String) {
        if (desktopUrl.isNotBlank()) putIn("pc_keys", id(desktopUrl), key(Provider.DESKTOP))
        val code = map("pc_keys").optString(id(url))
        desktopUrl = url.trim()
        put("key_${Provider.DESKTOP.name}", code)
    }

    /** This device's id towards one PC, made once per PC. */
    fun deviceIdFor(pc: String): String = synchronized(lock) {
        map("device_ids").optString(id(pc)).ifBlank {
            UUID.randomUUID().toString().also { putIn("device_ids", id(pc), it) }
        }
    }

    fun deviceName(): String = android.os.Build.MODEL ?: "Android"
    fun pinnedUrl(): String = desktopUrl.trim()

    private fun pcArray() = runCatching { JSONArray(str("pcs", "[]")) }.getOrDefault(JSONArray())

    /** Every saved computer, in the order they were first seen. */
    fun savedPcs(): List<SavedPc> {
        val a = pcArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            val url = o.optString("url")
            SavedPc(url, o.optString("name").ifBlank { url }, o.optString("kind"), strings(o.optJSONArray("has")))
        }
    }

    /** The saved computers that can be reached: those with an access code. */
    fun pcsShown(): List<SavedPc> = savedPcs().filter { keyForPc(it.url).isNotBlank() }

    /** Record a PC's hello; blank answers keep what was known, a new PC is added at the end. */
    fun learnPc(url: String, name: String, kind: String, has: List<String>?) = synchronized(lock) {
        val a = pcArray()
        val at = (0 until a.length()).firstOrNull { id(a.optJSONObject(it)?.optString("url").orEmpty()) == id(url) }
        val old = at?.let { a.optJSONObject(it) } ?: JSONObject().put("url", url.trim())
        if (name.isNotBlank()) old.put("name", name)
        if (kind.isNotBlank()) old.put("kind", kind)
        if (has != null) old.put("has", JSONArray(has))
        if (at == null) a.put(old) else a.put(at, old)
        put("pcs", a.toString())
    }

    fun activePcHas(): List<String> = savedPcs().firstOrNull { id(it.url) == id(desktopUrl) }?.has ?: emptyList()

    fun pcModels(url: String): List<String> = strings(map("pc_models").optJSONArray(id(url)))
    fun setPcModels(url: String, models: List<String>) = putIn("pc_models", id(url), JSONArray(models))

    fun pcShown(url: String): Boolean = id(url) !in list("pcs_hidden")
    fun setPcShown(url: String, shown: Boolean) = mark("pcs_hidden", id(url), !shown)

    // ---- terminal ----
    var sshHost: String
        get() = str("ssh_host")
        set(v) = put("ssh_host", v)
    var sshUser: String
        get() = str("ssh_user")
        set(v) = put("ssh_user", v)
    var sshPort: Int
        get() = prefs.getInt("ssh_port", 22)
        set(v) = prefs.edit().putInt("ssh_port", v).apply()

    /** The pinned host-key fingerprint of the current SSH host and port, "" before the first connect. */
    val sshHostKeyFingerprint: String get() = map("ssh_host_keys").optString("${id(sshHost)}:$sshPort")
    fun setSshHostKeyFingerprint(fp: String) = putIn("ssh_host_keys", "${id(sshHost)}:$sshPort", fp)

    fun sshMachines(): List<SshMachine> {
        val a = runCatching { JSONArray(str("ssh_machines", "[]")) }.getOrDefault(JSONArray())
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            SshMachine(it.optString("name"), it.optString("host"), it.optString("user"), it.optInt("port", 22))
        }
    }

    fun setSshMachines(list: List<SshMachine>) = put("ssh_machines", JSONArray(list.map {
        JSONObject().put("name", it.name).put("host", it.host).put("user", it.user).put("port", it.port)
    }).toString())

    private companion object {
        val lock = Any()
    }
}
