package com.pelnono.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import javax.crypto.spec.SecretKeySpec

/** Backs up the app's preferences to a place that survives uninstall, sealed with the
 *  app lock secret when one is set. */
object SettingsBackup {
    private const val FOLDER = ".ember"
    private const val FILE = "settings.json"

    /** "providers" plus whatever prefs files the app actually has, minus WebView/app infrastructure
     *  and the device-private files. */
    private fun kept(ctx: android.content.Context): List<String> {
        val dir = File(ctx.applicationInfo.dataDir, "shared_prefs")
        val extra = dir.listFiles().orEmpty().map { it.name.removeSuffix(".xml") }
            .filter { name -> name != "ember_copy" && name != "app_lock" && name != "ssh_secret"
                && !name.startsWith("WebView") && !name.startsWith("com.google") && !name.startsWith("androidx") }
        return (listOf("providers") + extra).filterNot { it == "chatgpt_signin" }.distinct()
    }

    // Remembers the picked folder and whether the direct write worked.
    private fun place(ctx: android.content.Context) = ctx.getSharedPreferences("ember_copy", Context.MODE_PRIVATE)

    private const val MAX_VALUE = 256 * 1024   // skip oversized values
    private fun keyFrom(secret: ByteArray): SecretKeySpec {
        val md = java.security.MessageDigest.getInstance("SHA-256")
        return SecretKeySpec(md.digest("ember-backup-v3:".toByteArray() + secret), "AES")
    }
    private fun b64(b: ByteArray) = android.util.Base64.encodeToString(b, android.util.Base64.NO_WRAP)
    private fun unb64(s: String) = android.util.Base64.decode(s, android.util.Base64.NO_WRAP)

    /** AES-GCM so the keys can't be read or forged without the secret on this device. */
    private fun seal(secret: ByteArray, plain: String): String {
        val iv = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, keyFrom(secret), javax.crypto.spec.GCMParameterSpec(128, iv))
        return JSONObject().put("ember", 3).put("iv", b64(iv))
            .put("data", b64(c.doFinal(plain.toByteArray()))).toString()
    }
    private fun sealed(text: String) = runCatching { JSONObject(text).optInt("ember") == 3 }.getOrDefault(false)
    private fun unseal(secret: ByteArray, text: String): String? = runCatching {
        val o = JSONObject(text)
        val c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        c.init(javax.crypto.Cipher.DECRYPT_MODE, keyFrom(secret),
            javax.crypto.spec.GCMParameterSpec(128, unb64(o.getString("iv"))))
        String(c.doFinal(unb64(o.getString("data"))))
    }.getOrNull()

    // A holding pen for a restore we couldn't open because the right secret wasn't known yet.
    var waiting: String? = null
        private set

    /** Opens the held sealed backup with the given secret and applies it. */
    fun openWith(ctx: android.content.Context, secret: ByteArray): Boolean {
        val text = waiting ?: return false
        unseal(secret, text) ?: return false   // wrong one, stays locked
        AppLock.keep(ctx, secret)
        AppLock.unlocked = true
        waiting = null
        return apply(ctx, text)
    }

    /** True when no folder was picked and the direct write hasn't worked. */
    fun needsPlace(ctx: Context): Boolean = place(ctx).getString("tree", null) == null && !place(ctx).getBoolean("direct_ok", false)

    fun keepIn(ctx: Context, tree: Uri): Boolean {
        return runCatching {
            ctx.contentResolver.takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            place(ctx).edit().putString("tree", tree.toString()).commit()
            save(ctx)
        }.getOrDefault(false)
    }

    private fun hidden(): File = File(File(android.os.Environment.getExternalStoragePublicDirectory(
        android.os.Environment.DIRECTORY_DOCUMENTS), FOLDER), FILE)

    // A backup of the settings and none of the conversations.
    private fun gather(ctx: Context): String {
        val settings = JSONObject()
        for (name in kept(ctx)) {
            val prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE)
            val json = JSONObject()
            for ((key, v) in prefs.all) {
                if (v is String && v.length > MAX_VALUE) continue
                if (v is Set<*> && v.sumOf { it.toString().length } > MAX_VALUE) continue
                when (v) {
                    is String -> json.put(key, JSONObject().put("s", v))
                    is Boolean -> json.put(key, JSONObject().put("b", v))
                    is Int -> json.put(key, JSONObject().put("i", v))
                    is Long -> json.put(key, JSONObject().put("l", v))
                    is Float -> json.put(key, JSONObject().put("f", v.toDouble()))
                    is Set<*> -> json.put(key, JSONObject().put("set", JSONArray(v.map { it.toString() })))
                }
            }
            settings.put(name, json)
        }
        return JSONObject().put("ember", 1).put("savedAt", System.currentTimeMillis())
            .put("settings", settings).toString()
    }

    private fun apply(ctx: Context, raw: String): Boolean {
        val secret = AppLock.secret(ctx)
        val text = if (!sealed(raw)) { if (secret != null) return false; raw } else {   // with a secret set, only a sealed file is ours
            val plain = if (secret != null) unseal(secret, raw) else null
            if (plain == null) { waiting = raw; return false }   // hold it until the secret is known
            plain
        }
        val settings = JSONObject(text).getJSONObject("settings")
        var any = false
        for (name in settings.keys()) {
            if (name == "ember_copy" || name == "app_lock") continue   // the pointer and the keep are private to the device
            val json = settings.optJSONObject(name) ?: continue
            val e = ctx.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            for (key in json.keys()) {
                val v = json.getJSONObject(key)
                when {
                    v.has("s") -> e.putString(key, v.getString("s"))
                    v.has("b") -> e.putBoolean(key, v.getBoolean("b"))
                    v.has("i") -> e.putInt(key, v.getInt("i"))
                    v.has("l") -> e.putLong(key, v.getLong("l"))
                    v.has("f") -> e.putFloat(key, v.getDouble("f").toFloat())
                    v.has("set") -> e.putStringSet(key, v.getJSONArray("set").let { a -> (0 until a.length()).map { a.getString(it) }.toSet() })
                }
                any = true
            }
            e.commit()
        }
        return any
    }

    // ---- the picked folder ----

    private fun child(ctx: Context, tree: Uri, parentId: String, name: String): String? {
        val kids = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        ctx.contentResolver.query(kids, arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)?.use { c ->
            while (c.moveToNext()) if (c.getString(1) == name) return c.getString(0)
        }
        return null
    }

    /** Finds the backup file, whether the picked folder is the backup folder itself or the one
     *  above it; with create, makes the missing folder and file. */
    private fun fileIn(ctx: Context, tree: Uri, create: Boolean): Uri? {
        val picked = DocumentsContract.getTreeDocumentId(tree)
        // The last path segment, without any "primary:"-style volume prefix.
        val isFolder = picked.substringAfterLast('/')
            .substringAfterLast(':') == FOLDER
        val dirId: String
        if (isFolder) dirId = picked
        else {
            dirId = child(ctx, tree, picked, FOLDER)
                ?: run {
                    if (!create) return null
                    val made = DocumentsContract.createDocument(ctx.contentResolver,
                        DocumentsContract.buildDocumentUriUsingTree(tree, picked),
                        DocumentsContract.Document.MIME_TYPE_DIR, FOLDER) ?: return null
                    DocumentsContract.getDocumentId(made)
                }
        }
        child(ctx, tree, dirId, FILE)?.let { return DocumentsContract.buildDocumentUriUsingTree(tree, it) }
        if (!create) return null
        return DocumentsContract.createDocument(ctx.contentResolver,
            DocumentsContract.buildDocumentUriUsingTree(tree, dirId),
            "application/octet-stream", FILE)
    }

    private fun tree(ctx: Context) = place(ctx).getString("tree", null)?.let(Uri::parse)

    /** Writes the backup without asking; failures are silent. */
    fun save(ctx: Context): Boolean {
        if (looksNew(ctx)) return false   // nothing set up yet, don't save an empty file over a real backup
        val secret = AppLock.secret(ctx)
        val json = secret?.let { seal(it, gather(ctx)) } ?: gather(ctx)   // no secret yet, nothing to seal with
        // Remove the old visible copy.
        runCatching {
            val tell = File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOCUMENTS), "Ember/ember-settings.json")
            tell.delete()
        }
        // The durable copy goes to a hidden folder in Documents. No permission, no dialog.
        val direct = runCatching {
            val f = hidden()
            f.parentFile?.mkdirs()
            f.writeText(json)
            true
        }.getOrDefault(false)
        place(ctx).edit().putBoolean("direct_ok", direct).apply()
        if (direct) return true
        // Otherwise write into the folder the user picked, if there is one.
        val t = tree(ctx) ?: return false
        return runCatching {
            val target = fileIn(ctx, t, true) ?: return false
            ctx.contentResolver.openOutputStream(target, "wt")?.use { it.write(json.toByteArray()) } ?: return false
            true
        }.getOrDefault(false)
    }

    /** Applies the hidden file if it can be read, no picker, no UI. Values in the backup
     *  replace the ones already set. */
    fun restoreQuietly(ctx: Context): Boolean {
        return runCatching {
            val f = hidden()
            if (!f.canRead()) return false
            apply(ctx, f.readText())
        }.getOrDefault(false)
    }

    /** Where the picker should start: the Documents folder on primary storage. */
    fun startAt(): Uri = DocumentsContract.buildDocumentUri(
        "com.android.externalstorage.documents", "primary:Documents")

    /** Restore from a picked folder. Returns true once the backup was applied.
     *  The folder grant is kept when the file was applied, or when it is held sealed
     *  until the secret is known. */
    fun restoreFrom(ctx: Context, tree: Uri): Boolean {
        return runCatching {
            val target = fileIn(ctx, tree, false) ?: return false
            val text = ctx.contentResolver.openInputStream(target)?.use { it.readBytes().decodeToString() } ?: return false
            val worked = apply(ctx, text)
            if (worked || waiting != null) {   // it was this app's, even if still sealed
                runCatching {
                    ctx.contentResolver.takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    place(ctx).edit().putString("tree", tree.toString()).commit()
                }
            }
            worked
        }.getOrDefault(false)
    }

    /** Looks like nothing was ever set up, so a fresh install doesn't save over the user's old backup. */
    fun looksNew(ctx: Context): Boolean {
        val p = ctx.getSharedPreferences("providers", Context.MODE_PRIVATE)
        val a = ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)
        // A provider key, a desktop link or an account token, or anything in "auth", means setup happened.
        return p.all.keys.none { it.startsWith("key_") || it == "desktop_url" || it == "account_token" }
            && a.all.isEmpty()
    }
}
