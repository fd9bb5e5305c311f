/*
 * Talks over HTTP to the user's desktop PCs: it posts the saved PC list, reads a PC's name, kind
 * and memory use, lists and downloads pictures it made, and reads a picked document as Base64.
 * Each request opens an HttpURLConnection, sets timeouts, sends a Bearer key from
 * ProviderSettings, calls emberDevice, then parses a JSON reply with org.json. A non-2xx status
 * gives an empty, blank or null result instead of an exception. The stats readers also wrap
 * everything in runCatching, so network and JSON errors become null there, while the other calls
 * let them reach the caller.
 */
package com.pelnono.chat

import android.content.Context
import android.net.Uri
import android.text.format.DateUtils
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Maps String keys to raw bytes; ConcurrentHashMap lets several threads read and write it without
 * outside locking.
 */
val gifCache = ConcurrentHashMap<String, ByteArray>()

val DOCUMENT_TYPES = arrayOf(
    "application/pdf",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "application/vnd.oasis.opendocument.text",
    "application/vnd.oasis.opendocument.spreadsheet",
    "application/rtf",
    "text/*",
    "application/json",
    "application/xml",
    "application/zip",
    "application/x-zip-compressed",
    "application/x-zip",
)

// "GIF" magic at the start of the file.
fun isGif(b: ByteArray): Boolean =
    b.size > 6 && b[0] == 71.toByte() && b[1] == 73.toByte() && b[2] == 70.toByte()

/**
 * A zero or negative time, such as an unset stamp, is false before DateUtils compares it with
 * today in the device's time zone.
 */
fun isToday(t: Long): Boolean = t > 0L && DateUtils.isToday(t)

// Shares the whole PC list (with each PC's code) with one PC.
fun tellPcAboutPcs(s: ProviderSettings, pc: ProviderSettings.SavedPc, pcs: List<ProviderSettings.SavedPc>) {
    // The target PC gets an entry for every PC in pcs, itself too if listed, each url trimmed and
    // lowercased and paired with keyForPc of the untrimmed url.
    val c = URL(s.baseForPc(pc.url) + "/ember/pcs").openConnection() as HttpURLConnection
    c.requestMethod = "POST"
    c.doOutput = true
    c.connectTimeout = 15000
    c.readTimeout = 20000
    c.setRequestProperty("Authorization", "Bearer " + s.keyForPc(pc.url))
    c.setRequestProperty("Content-Type", "application/json")
    c.emberDevice(s, pc.url)
    val list = JSONArray()
    pcs.forEach {
        list.put(
            JSONObject()
                .put("pc", it.url.trim().lowercase())
                .put("code", s.keyForPc(it.url))
                .put("name", it.name)
                .put("kind", it.kind)
        )
    }
    // Body shape: {"pcs":[{"pc":…, "code":…, "name":…, "kind":…}, …]} in UTF-8.
    c.outputStream.use { it.write(JSONObject().put("pcs", list).toString().toByteArray(Charsets.UTF_8)) }
    // Reading responseCode sends the request and waits; the status is dropped, but network errors
    // still throw to the caller.
    c.responseCode
}

/**
 * Drops the feature list; a failed status gives ("", "").
 */
fun fetchPcKind(s: ProviderSettings): Pair<String, String> =
    fetchPcHello(s).let { it.first to it.second }

// Name, "kind · version" and the list of features the current PC reports.
fun fetchPcHello(s: ProviderSettings): Triple<String, String, List<String>?> {
    val c = URL(s.desktopBase() + "/ember/media/hello").openConnection() as HttpURLConnection
    c.connectTimeout = 10000
    c.readTimeout = 15000
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    c.emberDevice(s)
    // A null third value also comes back when a 2xx reply has no "has" array.
    if (c.responseCode !in 200..299) return Triple("", "", null)
    val j = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText())
    val v = j.optString("version")
    val has = j.optJSONArray("has")?.let { h -> (0 until h.length()).map { h.optString(it) } }
    // Kind "X" with version "2" gives "X · 2"; a blank version leaves the kind alone.
    return Triple(j.optString("name"), j.optString("kind") + if (v.isNotBlank()) " \u00b7 $v" else "", has)
}

fun fetchPcStats(s: ProviderSettings): String? {
    // runCatching is inline, so the return null below leaves fetchPcStats directly.
    return runCatching {
        val c = URL(s.desktopBase() + "/ember/stats").openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
        c.emberDevice(s)
        if (c.responseCode !in 200..299) return null
        val j = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText())
        // vram_used 5.6 and vram_total 12.0 give "VRAM 6/12 GB"; a missing or JSON-null key drops
        // that part.
        fun part(name: String, used: String, total: String): String? =
            if (!j.isNull(used) && !j.isNull(total))
                "$name ${Math.round(j.getDouble(used))}/${Math.round(j.getDouble(total))} GB"
            else null
        // With neither part present the joined string is empty and becomes null.
        listOfNotNull(part("VRAM", "vram_used", "vram_total"), part("RAM", "ram_used", "ram_total"))
            .joinToString(" \u00b7 ")
            .ifBlank { null }
    }.getOrNull()
}

fun fetchStatsFor(s: ProviderSettings, pc: ProviderSettings.SavedPc): String? {
    return runCatching {
        // CLI kinds are asked for status in bytes per GPU; every other kind for stats already in
        // GB.
        val cli = pc.kind.contains("Ember CLI")
        val c = URL(s.baseForPc(pc.url) + (if (cli) "/ember/media/status" else "/ember/stats"))
            .openConnection() as HttpURLConnection
        c.connectTimeout = 8000
        c.readTimeout = 8000
        c.setRequestProperty("Authorization", "Bearer " + s.keyForPc(pc.url))
        c.emberDevice(s, pc.url)
        if (c.responseCode !in 200..299) return null
        val j = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText())
        fun part(name: String, used: String, total: String): String? =
            if (!j.isNull(used) && !j.isNull(total))
                "$name ${Math.round(j.getDouble(used))}/${Math.round(j.getDouble(total))} GB"
            else null
        // Bytes to whole GiB.
        fun gb(b: Long): Long = Math.round(b / 1.073741824E9)
        if (!cli) {
            // Unified memory reports only the RAM numbers and ignores any VRAM fields.
            if (j.optBoolean("unified")) return part("Unified", "ram_used", "ram_total")
            return listOfNotNull(part("VRAM", "vram_used", "vram_total"), part("RAM", "ram_used", "ram_total"))
                .joinToString(" \u00b7 ")
                .ifBlank { null }
        }
        val parts = mutableListOf<String>()
        val gpus = j.optJSONArray("gpus")
        var unified = false
        // A missing "gpus" array gives no passes, and non-object entries are skipped.
        for (i in 0 until (gpus?.length() ?: 0)) {
            val g = gpus!!.optJSONObject(i) ?: continue
            // A shared GPU, or one without its own total, means memory is unified.
            if (!g.optBoolean("shared") && !g.isNull("total")) {
                // used 4294967296 and total 8589934592 give "VRAM 4/8 GB".
                parts.add("VRAM ${gb(g.optLong("used"))}/${gb(g.optLong("total"))} GB")
            } else {
                unified = true
            }
        }
        // The label is "Unified" once any GPU was shared or had no total; without a "ram" object
        // only VRAM parts remain.
        j.optJSONObject("ram")?.let { r ->
            parts.add((if (unified) "Unified " else "RAM ") + "${gb(r.optLong("used"))}/${gb(r.optLong("total"))} GB")
        }
        parts.joinToString(" \u00b7 ").ifBlank { null }
    }.getOrNull()
}

/**********  PICTURES FROM PC  **********/

fun fetchPcCreated(s: ProviderSettings): List<String> {
    val c = URL(s.desktopBase() + "/ember/created").openConnection() as HttpURLConnection
    c.connectTimeout = 15000
    c.readTimeout = 30000
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    c.emberDevice(s)
    // A 2xx reply without a "pictures" array also yields an empty list.
    if (c.responseCode !in 200..299) return emptyList()
    val a = JSONObject(c.inputStream.bufferedReader(Charsets.UTF_8).readText()).optJSONArray("pictures")
        ?: return emptyList()
    // Entries with a blank or missing name are dropped; a non-object entry makes getJSONObject
    // throw to the caller.
    return (0 until a.length()).map { a.getJSONObject(it).optString("name") }.filter { it.isNotBlank() }
}

fun fetchPcCreatedFile(s: ProviderSettings, name: String): ByteArray? {
    // URL-encoding keeps spaces, & and = in the name from breaking the query; a space becomes '+'.
    val c = URL(s.desktopBase() + "/ember/created/file?name=" + URLEncoder.encode(name, "UTF-8"))
        .openConnection() as HttpURLConnection
    c.connectTimeout = 15000
    c.readTimeout = 120000
    c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
    c.emberDevice(s)
    if (c.responseCode !in 200..299) return null
    // The whole body is read into memory with no size cap.
    return c.inputStream.readBytes()
}

// 40 × 1024 × 1024 bytes: the largest document that is sent.
private const val MAX_DOCUMENT_BYTES = 41943040

fun readDoc(ctx: Context, uri: Uri): PickedDoc {
    val r = ctx.contentResolver
    // No row, a null cursor or a null name all fall back to "document".
    val name = r.query(uri, arrayOf("_display_name"), null, null, null)?.use { c ->
        if (c.moveToFirst()) c.getString(0) else null
    } ?: "document"
    val bytes = r.openInputStream(uri)?.use { input ->
        val out = java.io.ByteArrayOutputStream(); val buf = ByteArray(64 * 1024)
        // The size is checked before each read, so a file at exactly 40 MiB reads once more, and a
        // bigger one stops at most 64 KiB past the limit.
        while (out.size() <= MAX_DOCUMENT_BYTES) { val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n) }
        out.toByteArray()
    } ?: throw Exception("Couldn't read that document")
    // Reading stops just past the limit, so a bigger file is never held whole, and Base64 then
    // grows the payload by a third, so 40 MiB becomes about 53 MiB of text.
    if (bytes.size > MAX_DOCUMENT_BYTES) throw Exception("That document is too big to send (40 MB at most)")
    // With no type from the resolver, application/octet-stream is used.
    val type = r.getType(uri) ?: "application/octet-stream"
    // NO_WRAP yields one line of Base64 with no line breaks.
    return PickedDoc(name, type, Base64.encodeToString(bytes, Base64.NO_WRAP))
}
