/*
 * Exercises `SshTerminal` and `SshKeys` directly, without the UI, against a local sshd on a free
 * port. A fresh settings object gets a generated Ed25519 key, and the server accepts only user
 * ember with exactly that public key. The first connection records the host key fingerprint.
 * Overwriting it with another value makes the next connection fail with a problem message instead
 * of opening.
 */
package com.pelnono.chat

import android.os.Looper
import java.nio.file.Files
import net.schmizz.sshj.common.Buffer
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InteractiveProcessShellFactory
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The terminal against a real SSH server on this machine (Apache MINA sshd running /bin/sh):
 *  this phone's generated key logs in, the host key is pinned on first use, commands run, and a
 *  changed host key is refused. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class TerminalTest {
    private val server: SshServer = SshServer.setUpDefaultServer()

    @After fun stop() {
        SshTerminal.close()
        server.stop(true)
    }

    /**
     * Polls for up to 20 s, idling the main looper on each pass so that work posted to it runs
     * before the check. On timeout it fails with the terminal's screen and problem text in the
     * message.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        fail("no $what; screen: ${SshTerminal.screen}; problem: ${SshTerminal.problem}")
    }

    @Test fun phoneKeyLogsInRunsCommandsAndPinsTheHostKey() {
        val s = ProviderSettings(RuntimeEnvironment.getApplication())
        // A fresh settings object starts with no key.
        assertFalse(SshKeys.hasKey(s))
        SshKeys.generate(s)
        // The second item of the pair is the public key, compared with what the client presents.
        val phoneKey = SshKeys.keyPair(s).second
        assertTrue(SshKeys.publicLine(s).startsWith("ssh-ed25519 "))
        fun blob(k: java.security.PublicKey) = Buffer.PlainBuffer().putPublicKey(k).compactData.toList()

        server.host = "127.0.0.1"
        server.port = 0
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempFile("host", ".key").also { Files.delete(it) })
        server.publickeyAuthenticator = org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator { user, key, _ ->
            user == "ember" && blob(key) == blob(phoneKey)
        }
        server.shellFactory = InteractiveProcessShellFactory.INSTANCE
        server.start()
        s.sshHost = "127.0.0.1"
        s.sshUser = "ember"
        // This must be read after `start()`, because the port was 0 until the server bound.
        s.sshPort = server.port

        SshTerminal.connect(s)
        waitFor("connection") { SshTerminal.open }
        // A non-blank fingerprint after the first login shows that the host key was pinned.
        assertTrue(s.sshHostKeyFingerprint.isNotBlank())
        SshTerminal.send("echo ember-\$((6*7))")
        waitFor("command output") { "ember-42" in SshTerminal.screen }

        // The same host presenting another key is refused until the pin is reset.
        SshTerminal.close()
        // The server still presents its real key, which no longer matches this pin.
        s.setSshHostKeyFingerprint("SHA256:someone-else")
        SshTerminal.connect(s)
        waitFor("refusal") { SshTerminal.problem.isNotEmpty() }
        // A refused connection must also leave the terminal closed.
        assertFalse(SshTerminal.open)
    }
}
