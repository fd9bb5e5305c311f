package com.pelnono.chat

import android.content.Context
import android.content.Intent
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * ChatGPT sign-in: OAuth with PKCE, the redirect caught by a small server on this phone.
 * Tokens are kept in the prefs "chatgpt_signin" (left out of backups).
 *
 * The string "server" in those prefs, when set (e.g. "http://127.0.0.1:8766"), points both the
 * sign-in and the ChatGPT back end at that address instead of the real service.
 */
object ChatGptSignIn {
    class Tokens(val access: String, val refresh: String, val expiresAt: Long, val account: String)
    class Pending(val url: String, internal val verifier: String, internal val state: String, internal val redirect: String)
    class Callback(internal val code: String)
    class InvalidGrant(message: String) : Exception(message)
    class Denied(message: String) : Exception(message)

    /** A plain placeholder: this app has no client ID registered with the real service. */
    private const val CLIENT_ID = "ember-android"
    private const val PORT = 1455
    private const val PREFS = "chatgpt_signin"

    @Volatile private var server = ""
    private val authBase get() = server.ifBlank { "https://auth.openai.com" }
    internal val apiBase get() = if (server.isBlank()) "https://chatgpt.com/backend-api" else "$server/backend-api"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun readServer(ctx: Context) { server = prefs(ctx).getString("server", "").orEmpty().trimEnd('/') }

    fun load(ctx: Context): Tokens? {
        readServer(ctx)
        val p = prefs(ctx)
        val refresh = p.getString("refresh", "").orEmpty()
        if (refresh.isBlank()) return null
        return Tokens(p.getString("access", "").orEmpty(), refresh, p.getLong("expires_at", 0L), p.getString("account", "").orEmpty())
    }

    fun save(ctx: Context, t: Tokens) {
        prefs(ctx).edit().putString("access", t.access).putString("refresh", t.refresh)
            .putLong("expires_at", t.expiresAt).putString("account", t.account).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove("access").remove("refresh").remove("expires_at").remove("account").apply()
    }

    /** "gpt-5.6-sol" reads "GPT-5.6 Sol"; ids that aren't GPT's (or carry a PC or tag) give null. */
    fun label(model: String): String? {
        val m = Regex("""^gpt-(\d[\w.]*)((?:-[a-z0-9.]+)*)$""", RegexOption.IGNORE_CASE).find(model) ?: return null
        val rest = m.groupValues[2].split('-').filter { it.isNotBlank() }.joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        return "GPT-${m.groupValues[1]}" + if (rest.isNotBlank()) " $rest" else ""
    }

    fun openServer(): ServerSocket = ServerSocket().apply {
        reuseAddress = true
        bind(java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), PORT))
    }

    fun begin(ctx: Context, server: ServerSocket, current: Tokens?): Pending {
        readServer(ctx)
        val verifier = random(32)
        val challenge = b64(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val state = random(16)
        val redirect = "http://localhost:${server.localPort}/auth/callback"
        val q = linkedMapOf(
            "response_type" to "code", "client_id" to CLIENT_ID, "redirect_uri" to redirect,
            "scope" to "openid profile email offline_access", "code_challenge" to challenge,
            "code_challenge_method" to "S256", "state" to state,
        )
        // Signing in again while signed in lets the user pick the account afresh.
        if (current != null) q["prompt"] = "login"
        return Pending("$authBase/oauth/authorize?" + form(q), verifier, state, redirect)
    }

    /** Waits for the browser to come back with a code; [onCode] exchanges it while the page waits,
     *  so the page can say whether it worked. */
    fun awaitCode(ctx: Context, p: Pending, server: ServerSocket, onCode: (Callback) -> Tokens?): Pair<Callback, Tokens?> {
        while (true) {
            server.accept().use { s ->
                val line = s.getInputStream().bufferedReader().readLine().orEmpty()
                val target = line.split(' ').getOrElse(1) { "" }
                val q = target.substringAfter('?', "").split('&').filter { '=' in it }
                    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
                fun answer(status: String, text: String) = s.getOutputStream().write(
                    ("HTTP/1.1 $status\r\nContent-Type: text/html; charset=utf-8\r\nConnection: close\r\n\r\n" +
                        "<html><body><p>$text</p></body></html>").toByteArray())
                if (!target.startsWith("/auth/callback") || q["state"] != p.state) {
                    answer("404 Not Found", "Not found")
                    return@use
                }
                q["error"]?.let {
                    answer("200 OK", "Sign-in was cancelled. You can close this page.")
                    throw Denied(q["error_description"] ?: "Sign-in was refused.")
                }
                val cb = Callback(q["code"] ?: run { answer("400 Bad Request", "No code came back."); return@use })
                val tokens = try { onCode(cb) } catch (e: Exception) {
                    answer("200 OK", "Sign-in didn't finish. Go back to Ember.")
                    throw e
                }
                answer("200 OK", "You're signed in. Go back to Ember.")
                // Brings the app back over the sign-in page.
                runCatching {
                    ctx.startActivity(Intent(ctx, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }
                return cb to tokens
            }
        }
    }

    fun exchange(cb: Callback, p: Pending): Tokens = token(
        mapOf("grant_type" to "authorization_code", "code" to cb.code, "redirect_uri" to p.redirect,
            "client_id" to CLIENT_ID, "code_verifier" to p.verifier), null)

    fun refresh(t: Tokens): Tokens = token(
        mapOf("grant_type" to "refresh_token", "refresh_token" to t.refresh, "client_id" to CLIENT_ID,
            "scope" to "openid profile email"), t)

    /** Opens a connection to the back end ahead of use, so the next request skips the handshake. */
    fun warm() {
        Thread {
            runCatching {
                (URL(apiBase).openConnection() as HttpURLConnection).run {
                    requestMethod = "HEAD"; connectTimeout = 10000; readTimeout = 10000
                    responseCode
                    disconnect()
                }
            }
        }.start()
    }

    private fun token(params: Map<String, String>, old: Tokens?): Tokens {
        val c = URL("$authBase/oauth/token").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.connectTimeout = 20000; c.readTimeout = 30000
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { it.write(form(params).toByteArray()) }
        val code = c.responseCode
        val body = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.readText().orEmpty()
        val j = runCatching { JSONObject(body) }.getOrNull() ?: JSONObject()
        if (code !in 200..299) {
            val err = j.optJSONObject("error")?.optString("code") ?: j.optString("error")
            val why = j.optString("error_description").ifBlank { err.ifBlank { "HTTP $code" } }
            if (err == "invalid_grant") throw InvalidGrant(why)
            // The service being down is worth another try, like a network failure.
            if (code >= 500) throw IOException("HTTP $code")
            throw ChatApi.HttpError(code, if (err.isNotBlank() && err != why) "$err: $why" else why)
        }
        val access = j.getString("access_token")
        return Tokens(
            access,
            j.optString("refresh_token").ifBlank { old?.refresh ?: throw IOException("No refresh token came back") },
            System.currentTimeMillis() + j.optLong("expires_in", 3600) * 1000,
            account(j.optString("id_token")).ifBlank { account(access) }.ifBlank { old?.account.orEmpty() },
        )
    }

    /** The ChatGPT account id carried in a token's claims, or "". */
    private fun account(jwt: String): String = runCatching {
        val claims = JSONObject(String(Base64.decode(jwt.split('.')[1], Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)))
        claims.optJSONObject("https://api.openai.com/auth")?.optString("chatgpt_account_id").orEmpty()
    }.getOrDefault("")

    private fun form(m: Map<String, String>) =
        m.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

    private fun random(n: Int) = b64(ByteArray(n).also { SecureRandom().nextBytes(it) })
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
