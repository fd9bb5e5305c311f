/*
 * Drives the remote-machine settings and the terminal screen through Compose against a local
 * Apache MINA sshd that accepts only the public key the app displays. The server starts on a free
 * port first, then the app generates a key, and the test copies the shown key line into `shown`,
 * which the server's authenticator reads at login time. After host and port are filled and two
 * machines saved, the test runs a command, sends Ctrl-C, switches machine and disconnects.
 * `SshTerminal` is used as one shared object, so the teardown closes it after each test.
 */
package com.pelnono.chat

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.nio.file.Files
import net.schmizz.sshj.common.Buffer
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.server.shell.InteractiveProcessShellFactory
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 17: Settings > Remote: key, host, user, port and two saved machines; the terminal logs in
 *  over SSH (Apache MINA sshd running /bin/sh), runs a typed command and a quick key, switches
 *  machine and disconnects. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h900dp-mdpi")
class TerminalJobTest {
    /**
     * An empty rule launches no activity of its own; the app is started inside the test by
     * `startApp`.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val server: SshServer = SshServer.setUpDefaultServer()

    @After fun stop() {
        SshTerminal.close()
        server.stop(true)
    }

    /**
     * Finds an editable node by its label text, matched whole, not as a substring.
     */
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /**
     * The username is typed before the machine is saved, so each machine takes the user current at
     * that moment: Box B gets guest and Box A gets ember.
     */
    private fun addMachine(user: String, name: String) {
        field("Username").performTextReplacement(user)
        rule.onNodeWithText("Add a machine").performScrollTo().performClick()
        field("Name").performTextReplacement(name)
        rule.onNodeWithText("Save").performClick()
    }

    @Test fun connectRunSwitchDisconnect() {
        var shown = ""  // the public key line the app shows, as the user would copy it to the PC
        // The key is encoded in SSH wire format and turned into a List so that == compares
        // contents; two ByteArrays compare by identity.
        fun blob(k: java.security.PublicKey) = Buffer.PlainBuffer().putPublicKey(k).compactData.toList()
        server.host = "127.0.0.1"
        // Port 0 lets the system pick a free port; `server.port` gives the real one once the
        // server has started.
        server.port = 0
        // The temp file is deleted right away so that the provider generates a fresh host key
        // there.
        server.keyPairProvider = SimpleGeneratorHostKeyProvider(Files.createTempFile("host", ".key").also { Files.delete(it) })
        // Splitting "ssh-ed25519 <base64>" at spaces puts the key at index 1. Both users log in
        // with the same phone key.
        server.publickeyAuthenticator = PublickeyAuthenticator { user, key, _ ->
            user in setOf("ember", "guest") && blob(key) == java.util.Base64.getDecoder().decode(shown.split(" ")[1]).toList()
        }
        server.shellFactory = InteractiveProcessShellFactory.INSTANCE
        server.start()

        startApp(rule).use {
            rule.onNodeWithText("My computers").performClick()
            rule.onNodeWithText("My remote machines").performScrollTo().performClick()
            rule.onNodeWithText("Generate a key for this phone").performScrollTo().performClick()
            rule.waitForText("ssh-ed25519 ")
            // Reads the node's Text property and joins its parts into one string, the line as a
            // user would copy it.
            shown = rule.onNode(hasText("ssh-ed25519 ", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()

            field("Host (address or Tailscale name)").performTextInput("127.0.0.1")
            field("Port").performTextReplacement("${server.port}")
            addMachine("guest", "Box B")
            addMachine("ember", "Box A")
            rule.onNodeWithText("Open a terminal on 127.0.0.1").performScrollTo().performClick()
            rule.waitForText("Disconnect", substring = false)
            // Box A, the machine added last, is the one the connected terminal shows.
            rule.onNodeWithText("Box A").assertExists()

            // The \$ stops Kotlin templating, so the shell itself computes 6*7. The typed text
            // never contains "ember-42", so seeing it proves the command ran.
            rule.onNode(hasSetTextAction()).performTextInput("echo ember-\$((6*7))")
            rule.onNodeWithContentDescription("Run").performClick()
            rule.waitForText("ember-42")
            // A quick key goes to the running program as its byte: Ctrl-C is 03.
            rule.onNode(hasSetTextAction()).performTextInput("echo rea''dy; head -c1 | od -An -tx1 | sed s/^/key/")
            rule.onNodeWithContentDescription("Run").performClick()
            rule.waitForText("ready")
            rule.onNodeWithText("Ctrl-C").performClick()
            rule.waitForText("key 03")

            rule.onNodeWithContentDescription("Choose a server").performClick()
            rule.onNodeWithText("Box B").performClick()
            rule.waitUntil(20_000) { rule.waitForIdle(); SshTerminal.open && SshTerminal.where == "guest@127.0.0.1" }
            rule.onNodeWithText("Box B").assertExists()

            rule.onNodeWithText("Disconnect").performClick()
            rule.waitForText("Connect", substring = false)
            assertFalse(SshTerminal.open)
        }
    }
}
