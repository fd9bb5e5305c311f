package com.pelnono.chat

import android.app.Activity
import android.app.Application
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Drives ChatGPT sign-in: open a local callback server, show the sign-in UI, wait for
 *  the redirect, exchange tokens, persist, and report failures (starting sign-in again
 *  once on an invalid grant). All UI work is hopped onto the main thread. */
suspend fun signInFlow(ctx: Application, model: ChatViewModel, retried: Boolean, activity: Activity) {
    var retrySignIn = false
    try {
        LoginKeepAlive.start(ctx)
        // Closes a server left by an earlier attempt before opening another.
        model.loginServer?.close()
        // Ten-minute read timeout bounds the wait for the redirect.
        val server = ChatGptSignIn.openServer().apply { soTimeout = 600_000 }
        model.loginServer = server
        val pending = ChatGptSignIn.begin(ctx, server, model.tokens)
        withContext(Dispatchers.Main) { model.openSignInTab(activity, pending) }
        val (code, direct) = server.use {
            ChatGptSignIn.awaitCode(ctx, pending, it) { c ->
                model.main.post { model.signInStatus = "Finishing sign-in…" }
                var result: ChatGptSignIn.Tokens? = null
                for (attempt in 0 until 2) {
                    try { result = ChatGptSignIn.exchange(c, pending); break }
                    // Network error: wait a second and try again.
                    catch (_: IOException) { Thread.sleep(1000) }
                    // InvalidGrant and other errors propagate.
                }
                result
            }
        }
        // direct stays null if both attempts below throw IOException, so the code is exchanged
        // again here.
        val tokens = direct ?: model.exchangeWithRetry(code, pending)
        ChatGptSignIn.save(ctx, tokens)
        withContext(Dispatchers.Main) { model.finishSignIn(tokens) }
    } catch (e: ChatGptSignIn.Denied) {
        withContext(Dispatchers.Main) { onSignInDenied(model, e) }
    } catch (e: ChatGptSignIn.InvalidGrant) {
        // Sign-in restarts only once; a second invalid grant is reported.
        if (!retried) retrySignIn = true
        else withContext(Dispatchers.Main) { onInvalidGrant(model, e) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onSignInError(model, e) }
    } finally {
        LoginKeepAlive.stop(ctx)
    }
    // Runs after finally, so the keep-alive is stopped and the server closed before sign-in starts
    // over.
    if (retrySignIn) withContext(Dispatchers.Main) { onRetrySignIn(model, activity) }
}
