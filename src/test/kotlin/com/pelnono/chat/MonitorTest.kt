package com.pelnono.chat

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** fetchMonitor reads the flat /ember/stats of Ember Desktop and the nested /ember/media/status of
 *  Ember CLI into one PcMonitor. The answers come from a server in the test. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MonitorTest {
    private lateinit var server: HttpServer
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    private val GB = 1024.0 * 1024 * 1024

    @Before fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val (code, body) = answers[ex.requestURI.path.removePrefix("/pc/box")] ?: (404 to "{}")
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After fun stop() = server.stop(0)

    private fun pc(kind: String) = ProviderSettings.SavedPc("box", "Box", kind, emptyList())
    private val settings get() = ProviderSettings(RuntimeEnvironment.getApplication()).apply { bridgeUrl = "http://127.0.0.1:${server.address.port}" }

    @Test fun desktopStatsAreFlatAndAFailureGivesNull() {
        answers["/ember/stats"] = 200 to """{"gpu_name":"RTX","gpu_util":37,"vram_used":6.5,"vram_total":12,"ram_used":10,"ram_total":32,
            "gpu_temp":null,"gpu_power":"n/a","disk_used":100,"disk_total":500}"""
        val m = fetchMonitor(settings, pc("Ember Desktop · 2.1"))!!
        assertEquals("RTX", m.gpuName)
        assertEquals(37.0, m.gpuUtil!!, 0.0)
        assertEquals(6.5, m.vramUsed!!, 0.0)
        assertEquals(500.0, m.diskTotal!!, 0.0)
        // null and non-numbers read as absent
        assertNull(m.temp)
        assertNull(m.power)
        // a desktop without a GPU sends a null name: no name, not "null"
        answers["/ember/stats"] = 200 to """{"gpu_name":null}"""
        assertNull(fetchMonitor(settings, pc("Ember Desktop"))!!.gpuName)
        answers["/ember/stats"] = 500 to "{}"
        assertNull(fetchMonitor(settings, pc("Ember Desktop")))
    }

    @Test fun cliStatusIsNestedInBytesAndSharedMemoryIsTheRam() {
        answers["/ember/media/status"] = 200 to """{"gpus":[{"name":"M2","busy":12.5,"shared":true,"used":1,"total":2,"temp":55}],
            "ram":{"used":${(8 * GB).toLong()},"total":${(16 * GB).toLong()}},"disk":{"used":0,"total":${(256 * GB).toLong()}}}"""
        val m = fetchMonitor(settings, pc("Ember CLI · 1.0"))!!
        assertEquals("M2", m.gpuName)
        assertEquals(12.5, m.gpuUtil!!, 0.0)
        assertTrue(m.unified)
        // shared GPU memory is the system RAM, in GB
        assertEquals(8.0, m.vramUsed!!, 1e-9)
        assertEquals(16.0, m.vramTotal!!, 1e-9)
        assertEquals(55.0, m.temp!!, 0.0)
        assertNull(m.fan)
        // a zero disk figure counts as absent
        assertNull(m.diskUsed)
        assertEquals(256.0, m.diskTotal!!, 1e-9)
    }
}
