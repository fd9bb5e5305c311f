/*
 * Checks the app's pure text helpers with fixed inputs and outputs: how failures are worded for
 * people, how replies lose citation markers, and how terminal output loses escape codes. It also
 * checks how model ids map to brands and display names, and how speech text is cleaned and split.
 */
package com.pelnono.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TextRulesTest {
    @Test
    fun plainlyNamesTheFailureInWords() {
        assertEquals("No internet connection.", plainly(java.net.UnknownHostException("x.example")))
        assertEquals("Couldn’t reach your PC.", plainly(java.net.ConnectException("Failed to connect to pc.example")))
        // An HTTP 429 maps to its own sentence, and the server's message is not shown.
        assertEquals("Too many requests right now. Wait a moment and try again.", plainly(ChatApi.HttpError(429, "slow down")))
        // A status line is stripped; a technical message gives way to the fallback.
        assertEquals("quota used up", plainly(Exception("HTTP 402: quota used up")))
        // The second argument is the fallback, used when the message looks technical.
        assertEquals("Couldn't load", plainly(IllegalStateException("java.lang.NullPointerException at x"), "Couldn't load"))
        // Null gets the general sentence.
        assertEquals("Something went wrong.", plainly(null))
    }

    @Test
    fun cleanReplyDropsCitationMarkers() {
        // A parenthesised link after the text is dropped entirely, together with the space before
        // it.
        assertEquals("Lisbon is big.", cleanReply("Lisbon is big ([wiki](https://w.example/l))."))
        assertEquals("Lisbon is big.", cleanReply("Lisbon is big\uE200cite\uE202turn0\uE201."))
        assertEquals("Lisbon is big.", cleanReply("Lisbon\uE203 is big. \uE200tail"))
    }

    @Test
    fun terminalTextLosesEscapesAndOverwrittenText() {
        // Colours, the window title (OSC … BEL) and a lone bell go; CRLF line ends keep the line.
        assertEquals("ls\nfile.txt\n$ ",
            SshTerminal.plain("ls\r\n\u001B[01;34mfile.txt\u001B[0m\r\n\u001B]0;me@pc: ~\u0007$ \u0007"))
        // A carriage return inside a line means the text after it replaced what came before.
        assertEquals("100%\ndone", SshTerminal.plain("10%\r50%\r100%\ndone"))
        // The bracketed-paste switch (ESC [?2004h) is removed like other escapes.
        assertEquals("ok", SshTerminal.plain("\u001B[?2004hok"))
    }

    @Test
    fun modelIdsGiveTheirBrandNameAndKind() {
        assertEquals("Ollama Remote", chatBrand("@box/llama3.2:3b"))
        assertEquals("GPT Mobile", chatBrand("gpt-5.6-sol"))
        assertEquals("Other Chats", chatBrand("claude-3"))
        assertEquals(false, isOpenModel("@box/claude-x"))
        assertEquals(true, isOpenModel("llama3"))
        assertEquals("Qwen 3 8B", ollamaName("qwen3:8b"))
        assertEquals("DeepSeek R1", ollamaName("deepseek-r1:latest"))
        assertEquals("Llama 3.2 (cloud)", ollamaName("llama3.2:cloud"))
        assertEquals("Qwen 3 8B 2", agentName("ollama/qwen3:8b#2"))
        // This name map is global, so the calls after it see "box" named Attic, while the earlier
        // call shows no machine name.
        PcNames.byUrl = mapOf("box" to "Attic")
        // "@Box" finds the "box" entry, so the lookup ignores case; "#2" becomes a trailing " 2".
        assertEquals("Qwen 3 8B · Attic 2", agentName("@Box/qwen3:8b#2"))
        // The "ollama/" part before the model name is dropped.
        assertEquals("Qwen 3 4B · Attic", agentName("@box/ollama/qwen3:4b"))
        assertEquals(listOf(true, false, false), listOf("qwen3:8b#2", "vendor/x:y", "gpt-5").map { isMachineModel(it) })
    }

    @Test
    fun speechDropsMarkupAndSplitsAtSentences() {
        // Bold marks go, a link keeps its text, and a code block becomes "(code)".
        assertEquals("Hi docs (code) done", Speaker.clean("**Hi** [docs](http://x.example) ```val a = 1``` done"))
        // With a limit of 9, each sentence fits alone; "Two two." is 8 characters.
        assertEquals(listOf("One.", "Two two.", "Three!"), Speaker.chunk("One. Two two. Three!", 9).map { it.trim() })
        // Text with no sentence breaks is cut every 4 characters.
        assertEquals(listOf("abcd", "efgh", "ij"), Speaker.chunk("abcdefghij", 4))
        assertEquals(emptyList<String>(), Speaker.chunk("", 5))
    }
}
