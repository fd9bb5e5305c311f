package com.pelnono.chat

import java.io.Closeable
import java.net.ServerSocket

/** One of the stand-in servers of stubs/, started on a free loopback port for a test. */
class StandIn(name: String, vararg args: String) : Closeable {
    val port = ServerSocket(0).use { it.localPort }
    val base = "http://127.0.0.1:$port"
    private val process = ProcessBuilder(listOf("python3", "stubs/$name.py", "--port", "$port") + args)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()

    init {
        // The server prints one line once it is listening.
        process.inputStream.bufferedReader().readLine() ?: error("stubs/$name.py didn't start")
    }

    /** Freezes the server (a request then hangs, as a slow reply does) until [resume]. */
    fun pause() = signal("STOP")
    fun resume() = signal("CONT")
    private fun signal(name: String) { ProcessBuilder("kill", "-$name", "${process.pid()}").start().waitFor() }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
