/*
 * Runs the back ends against local StandIn servers: a PC speaking the OpenAI-style API, a ChatGPT
 * sign-in and chat server, and a model file host. The sign-in helper stores the server address,
 * opens the app's callback socket, starts a background fetch of the sign-in URL, then blocks in
 * awaitCode until the code arrives and is exchanged for tokens. The tests cover streamed replies,
 * error wording, a token refresh after a 401, a local model's download, cancel, chat and delete,
 * and merging a fetched model list with the enabled one.
 */
package com.pelnono.chat

import android.content.Context
import android.os.Looper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackendsTest {
    /**
     * A getter, so each use reads the application Robolectric made for the running test.
     */
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test fun pcRepliesStreamAndErrorsAreWorded() = StandIn("ember_desktop", "--code", "abc").use { pc ->
        val out = StringBuilder()
        // "hello there pc" with one picture comes back as the word count, the picture count and
        // the words reversed.
        OpenAiCompat.stream(pc.base, "abc", "llama3.2:3b", listOf(ChatApi.Msg("user", "hello there pc", listOf("iVBORw0KGgo")))) { out.append(it) }
        assertEquals("llama3.2:3b read 3 words and 1 picture. Backwards: pc there hello", out.toString())

        // A wrong access code surfaces as HttpError 401, which plainly rewords as the sign-in hint
        // below.
        val wrongCode = runCatching { OpenAiCompat.stream(pc.base, "nope", "llama3.2:3b", emptyList()) {} }.exceptionOrNull()
        assertEquals(401, (wrongCode as ChatApi.HttpError).code)
        assertEquals("Not allowed. Sign in again in Settings.", plainly(wrongCode))
        // For an unknown model the server's own error text is what plainly returns.
        val gone = runCatching { OpenAiCompat.stream(pc.base, "abc", "mistral", emptyList()) {} }.exceptionOrNull()
        assertEquals("model 'mistral' not found", plainly(gone))
    }

    /** Follows the sign-in page the way the browser would, into the app's callback server. */
    private fun signIn(server: String): Pair<ChatGptSignIn.Callback, ChatGptSignIn.Tokens?> {
        // Points ChatGptSignIn at the StandIn server; load runs after the write so the stored
        // server is read again.
        ctx.getSharedPreferences("chatgpt_signin", Context.MODE_PRIVATE).edit().putString("server", server).commit()
        ChatGptSignIn.load(ctx)
        ChatGptSignIn.openServer().use { socket ->
            socket.soTimeout = 20_000
            val pending = ChatGptSignIn.begin(ctx, socket, null)
            // Plays the browser on its own thread, opening the sign-in URL so its redirect reaches
            // the callback socket, because awaitCode blocks this thread on that socket.
            Thread { runCatching { (URL(pending.url).openConnection() as HttpURLConnection).responseCode } }.start()
            return ChatGptSignIn.awaitCode(ctx, pending, socket) { ChatGptSignIn.exchange(it, pending) }
        }
    }

    @Test fun chatGptSignInChatAndRefresh() = StandIn("chatgpt").use { gpt ->
        val t = signIn(gpt.base).second!!
        assertTrue(t.expiresAt > System.currentTimeMillis())

        val out = StringBuilder()
        val sources = mutableListOf<Source>()
        // With this call the StandIn reports one source, "Search: find tides", which the sources
        // callback collects.
        ChatApi.stream(t, "gpt-5.6-sol", "s1", listOf(ChatApi.Msg("user", "find tides")), { out.append(it) }, {}, true, { sources.add(it) }, {}, {})
        assertEquals("gpt-5.6-sol heard 2 words: FIND TIDES", out.toString())
        assertEquals(listOf("Search: find tides"), sources.map { it.title })

        // The catalog fetch with these tokens splits the offered models into chat and image lists.
        val lists = ModelCatalog.fetch(ProviderSettings(ctx), Provider.CHATGPT, t)
        assertEquals(listOf("gpt-5.6-sol", "gpt-5.6-mini"), lists.chat)
        assertEquals(listOf("gpt-image-2"), lists.image)

        // A refresh token is good once.
        val renewed = ChatGptSignIn.refresh(t)
        ChatApi.stream(renewed, "gpt-5.6-mini", "s1", listOf(ChatApi.Msg("user", "x")), {}, {}, false, {}, {}, {})
        // Using the old refresh token a second time must throw InvalidGrant, since the refresh
        // above already used it.
        try { ChatGptSignIn.refresh(t); fail() } catch (_: ChatGptSignIn.InvalidGrant) {}
    }

    @Test fun chatGptRenewsOnceOn401AndNamesAModelThatIsGone() = StandIn("chatgpt").use { gpt ->
        val t = signIn(gpt.base).second!!
        val vm = ChatViewModel(RuntimeEnvironment.getApplication())
        // The back end no longer knows this access token, though by the clock it has time left.
        vm.tokens = ChatGptSignIn.Tokens("forgotten", t.refresh, t.expiresAt, t.account)
        val out = StringBuilder()
        // streamChatGpt takes the 401, refreshes once and retries, so the reply still arrives.
        vm.streamChatGpt("gpt-5.6-sol", listOf(ChatApi.Msg("user", "hi")), StringBuilder(), { out.append(it) }, {})
        assertEquals("gpt-5.6-sol heard 1 word: HI", out.toString())
        // Runs the work posted to the main looper, where the renewed tokens are applied, before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The view model's refresh token must match the one saved by the refresh, and must differ
        // from the one used up.
        assertEquals(ChatGptSignIn.load(ctx)!!.refresh, vm.tokens!!.refresh)
        assertNotEquals(t.refresh, vm.tokens!!.refresh)

        // gpt-4 is not on the StandIn's list, so the error names the model and points to My
        // agents.
        val gone = runCatching { vm.streamChatGpt("gpt-4", listOf(ChatApi.Msg("user", "hi")), StringBuilder(), {}, {}) }.exceptionOrNull()
        assertEquals("OpenAI no longer offers gpt-4 with a ChatGPT sign-in. Pick another GPT model in My agents.", gone?.message)
    }

    @Test fun refusedSignInIsDenied() = StandIn("chatgpt", "--deny").use { gpt ->
        try { signIn(gpt.base); fail() } catch (e: ChatGptSignIn.Denied) {
            assertEquals("You cancelled the sign-in.", e.message)
        }
    }

    @Test fun localModelDownloadCancelChatDelete() = StandIn("model_files", "--size", "2000000").use { files ->
        ctx.getSharedPreferences("local_models", Context.MODE_PRIVATE).edit().putString("server", files.base).commit()
        val m = LocalLlm.models.first()
        try {
            // The progress callback cancels on its first call, so install throws Cancelled.
            LocalLlm.install(ctx, m) { _, _ -> LocalLlm.cancelInstall(m) }
            fail()
        } catch (_: LocalLlm.Cancelled) {}
        assertFalse(LocalLlm.isInstalled(ctx, m))
        // A cancelled install leaves no file behind in the models folder.
        assertEquals(emptyList<String>(), File(ctx.filesDir, "models").list()!!.toList())

        var last = 0L to 0L
        LocalLlm.install(ctx, m) { done, total -> last = done to total }
        // The last progress call reports done equal to total, both 2,000,000 bytes.
        assertEquals(2000000L to 2000000L, last)
        assertEquals(listOf(m), LocalLlm.installed(ctx))

        val prompt = "tides rise when the moon pulls the sea"
        val out = StringBuilder()
        LocalLlm.chat(ctx, m, listOf(ChatApi.Msg("user", prompt))) { out.append(it) }
        val words = out.split(' ')
        assertEquals("tides", words.first())
        // The StandIn local model answers with words drawn only from the prompt and SYSTEM_PROMPT,
        // starting with the prompt's first word.
        assertTrue(words.size > 1 && words.all { it in (prompt + " " + SYSTEM_PROMPT).split(Regex("\\s+")) })

        LocalLlm.delete(ctx, m)
        assertTrue(LocalLlm.installed(ctx).isEmpty())
    }

    /** A fetched list keeps the enabled models still offered, enables the new ones and keeps those typed by hand. */
    @Test fun theModelListMergesWithWhatWasEnabled() = StandIn("ember_desktop", "--models", "a,b,c").use { pc ->
        val vm = ChatViewModel(RuntimeEnvironment.getApplication())
        // Before the fetch the catalog was a, b, gone and the enabled list a, gone, x, while the
        // PC offers a, b, c.
        val s = ProviderSettings(ctx).apply {
            linkPc(pc)
            setCatalog(Provider.DESKTOP, listOf("a", "b", "gone"), emptyList())
            setModels(Provider.DESKTOP, listOf("a", "gone", "x"))
        }
        kotlinx.coroutines.runBlocking { vm.refreshModelsAfterDelay(0, Provider.DESKTOP) }
        // a is kept because it is still offered; gone is dropped; b stays off because it was
        // listed before but not enabled; c is new, so it is enabled; x is kept because it was
        // typed by hand.
        assertEquals(listOf("a", "c", "x"), s.models(Provider.DESKTOP))
        assertEquals(listOf("a", "b", "c"), s.catalog(Provider.DESKTOP))
    }
}
