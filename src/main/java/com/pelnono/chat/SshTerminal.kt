/*
 * Runs one interactive SSH shell and exposes its output and status as Compose state. connect does
 * the blocking setup on a single background executor and posts each state change back to the main
 * thread. Two daemon reader threads then stream stdout and stderr into screen. write and close
 * queue their blocking I/O on that same executor, so it runs in submission order after connect.
 * When a reader ends, closed runs on the main thread and appends a note only if the session is
 * still open.
 */
package com.pelnono.chat

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.userauth.UserAuthException
import java.io.InputStream
import java.io.OutputStream
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.Executors

// Interactive SSH shell to the user's PC, one session at a time.
object SshTerminal {
    /**
     * Single thread, so connect, every queued write and close's teardown never overlap and run in
     * the order submitted.
     */
    private val work = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var client: SSHClient? = null
    private var session: Session? = null
    /**
     * Changed only on the main thread, through posts to add, so Compose reads a consistent value.
     */
    var screen by mutableStateOf(""); private set
    var open by mutableStateOf(false); private set
    var connecting by mutableStateOf(false); private set
    var problem by mutableStateOf(""); private set
    var where by mutableStateOf(""); private set

    /**
     * Cap on screen length in characters; add keeps only the newest ones.
     */
    private const val KEEP = 120_000
    private var shell: Session.Shell? = null
    private var input: OutputStream? = null

    fun connect(settings: ProviderSettings) {
        // connecting is set before the background work starts, so a repeated call during setup or
        // while open does nothing.
        if (open || connecting) return
        connecting = true
        problem = ""
        screen = ""
        work.execute {
            val c = SSHClient()
            try {
                // These plain Exceptions fall through to the else branch below, which passes them
                // to plainly.
                val host = settings.sshHost.ifBlank { throw Exception("No PC address set for SSH. Open Settings to add it.") }
                val user = settings.sshUser.ifBlank { throw Exception("No username set for SSH. Open Settings to add it.") }
                if (!SshKeys.hasKey(settings)) throw Exception("No SSH key set up yet. Open Settings to generate one.")
                SshKeys.installBouncyCastle()
                c.addHostKeyVerifier(SshHostKey.pinningVerifier(settings))
                c.connectTimeout = 15000
                // No read timeout: the session may sit idle indefinitely.
                c.timeout = 0
                c.connect(host, settings.sshPort)
                val (priv, pub) = SshKeys.keyPair(settings)
                c.authPublickey(user, SshKeys.StaticKeyProvider(priv, pub))
                val s = c.startSession()
                // Empty terminal type, 100 columns by 40 rows, zero pixel size and no terminal
                // modes.
                s.allocatePTY("", 100, 40, 0, 0, emptyMap())
                val sh = s.startShell()
                // These are stored before open is posted, so write finds input once the UI shows
                // the terminal.
                client = c; session = s; shell = sh; input = sh.outputStream
                main.post { connecting = false; open = true; where = "$user@$host" }
                // pump starts its thread and returns at once, so the executor is free for writes.
                pump(sh.inputStream)
                pump(sh.errorStream)
            } catch (e: Exception) {
                val said = when (e) {
                    is UnknownHostException -> "Couldn't find that PC address. Check it in Settings."
                    is ConnectException -> "Your PC refused the connection — is SSH running there?"
                    is UserAuthException -> "This phone's key isn't in the PC's authorized_keys, or the username's wrong."
                    else -> plainly(e, "Couldn't open the terminal.")
                }
                // Drops a half-open client; errors while disconnecting are ignored, so the user
                // sees only said.
                try { c.disconnect() } catch (_: Throwable) {}
                main.post { connecting = false; open = false; problem = said }
            }
        }
    }

    // One reader thread per stream, so neither blocks the other.
    private fun pump(stream: InputStream) = Thread {
        try {
            val buf = CharArray(4096)
            val reader = stream.reader(Charsets.UTF_8)   // keeps a character split across reads whole
            while (true) {
                // A negative count is end of stream; an exception, such as the stream being closed
                // by close, also ends the loop.
                val n = reader.read(buf); if (n < 0) break
                val text = String(buf, 0, n)
                main.post { add(text) }
            }
        } catch (_: Exception) {
        } finally {
            // Both readers post this; the first finds open true and closes, and the second does
            // nothing, so the note appears once. After a user close, open is already false and no
            // note is added.
            main.post(closed)
        }
    }.apply { isDaemon = true; start() }

    private val closed = Runnable {
        if (open) { close(); add("\n[connection closed]\n") }
    }

    private fun add(text: String) {
        val next = screen + plain(text)
        // Example: a 119,990-char screen plus 20 new chars gives 120,010, so the first 10 are
        // dropped.
        screen = if (next.length > KEEP) next.takeLast(KEEP) else next
    }

    fun send(line: String) = write("$line\n")

    /** Sends one character by its code, e.g. 3 for Ctrl-C. */
    fun key(code: Int) = write(code.toChar().toString())

    fun write(text: String) {
        // Before connect finishes or after close, input is null and the text is silently dropped.
        val out = input ?: return
        work.execute {
            runCatching { out.write(text.toByteArray(Charsets.UTF_8)); out.flush() }
                .onFailure { e -> main.post { problem = tr("Couldn't send that: %s").format(tr(plainly(e))) } }
        }
    }

    fun close() {
        // Fields are cleared at once on the caller's thread; the blocking close runs later on the
        // executor, after any writes already queued.
        val c = client; val s = session
        client = null; session = null; shell = null; input = null
        open = false; connecting = false; where = ""
        work.execute {
            try { s?.close() } catch (_: Throwable) {}
            try { c?.disconnect() } catch (_: Throwable) {}
        }
    }

    /**
     * Matches CSI sequences (ESC [ parameters, intermediates, final byte) and OSC sequences ended
     * by BEL or ESC \; plain then removes any lone BEL.
     */
    private val ESCAPES = Regex("\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)")

    // Within a line, only the text after the last carriage return is kept (a CR that ends the
    // line, as in CRLF, erases nothing).
    internal fun plain(raw: String) = raw.replace(ESCAPES, "").replace("\u0007", "").let { s ->
        if ('\r' !in s) s else
            s.split('\n').joinToString("\n") { line ->
                if ('\r' !in line) line else line.trimEnd('\r').split('\r').last()
            }
    }
}
