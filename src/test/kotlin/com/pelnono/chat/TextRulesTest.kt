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
        assertEquals("Too many requests right now. Wait a moment and try again.", plainly(ChatApi.HttpError(429, "slow down")))
        // A status line is stripped; a technical message gives way to the fallback.
        assertEquals("quota used up", plainly(Exception("HTTP 402: quota used up")))
        assertEquals("Couldn't load", plainly(IllegalStateException("java.lang.NullPointerException at x"), "Couldn't load"))
        assertEquals("Something went wrong.", plainly(null))
    }

    @Test
    fun cleanReplyDropsCitationMarkers() {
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
        assertEquals("ok", SshTerminal.plain("\u001B[?2004hok"))
    }
}
