/*
 * Runs ChatSync.run between this Robolectric app and a PC process and checks what each side ends
 * up with. The companion starts stubs/ember_desktop.py once for the class, on a free port.
 * otherPhone posts to the same sync endpoint a second phone would use, so the PC holds chats and
 * pins that this phone then pulls, and it can be fed replies that the next run must merge. The
 * first test follows chats, their pictures and the shared pin list both ways. The second checks
 * that ids which are paths are not stored, and that lastProblem names a PC that can't be reached.
 */
package com.pelnono.chat

import android.os.Environment
import android.util.Base64
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ChatSyncTest {
    companion object {
        private var port = 0
        private lateinit var pc: Process

        @BeforeClass @JvmStatic fun startPc() {
            // Opening and closing a socket on port 0 yields a port number the script can then
            // bind.
            port = ServerSocket(0).use { it.localPort }
            pc = ProcessBuilder("python3", "stubs/ember_desktop.py", "--port", "$port", "--kind", "Ember CLI")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Reads one line of the script's output before any test runs; the tests expect the PC
            // to answer once that line has come.
            pc.inputStream.bufferedReader().readLine()
        }

        /**
         * Kills the script after the last test of the class.
         */
        @AfterClass @JvmStatic fun stopPc() { pc.destroy() }
    }

    /**
     * Base64 of the given byte values with no line breaks; 1, 2, 3 gives one short picture string.
     */
    private fun b64(vararg b: Int) = Base64.encodeToString(ByteArray(b.size) { b[it].toByte() }, Base64.NO_WRAP)

    /**
     * Assistant messages get the model llama3.2:3b, and user messages get none.
     */
    private fun msg(id: String, role: String, text: String, time: Long, images: List<String> = emptyList()) =
        SavedMsg(id, role, text, time, if (role == "user") "" else "llama3.2:3b", false, images, emptyList())

    /**
     * A message as the sync request carries it. Images are listed by name, such as b1_0.img, and
     * their bytes travel separately under imageData.
     */
    private fun rawMsg(id: String, text: String, time: Long, images: List<String>) = JSONObject()
        .put("id", id).put("role", "user").put("text", text).put("time", time).put("images", JSONArray(images))

    /** Another phone's sync request, straight to the PC. */
    private fun otherPhone(body: JSONObject): JSONObject {
        val c = URL("http://127.0.0.1:$port/ember/chats/sync").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ember")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    @Test
    fun chatsWithTheirPicturesAndThePinsMeetOnThePc() {
        val ctx = RuntimeEnvironment.getApplication()
        val s = ProviderSettings(ctx)
        // Points the app at the script as bridge, with PC id homepc and key ember. Text copies are
        // kept so the file under Documents can be checked.
        s.bridgeUrl = "http://127.0.0.1:$port"
        s.desktopUrl = "homepc"
        s.setKey(Provider.DESKTOP, "ember")
        s.keepTextCopies = true
        val mine = b64(1, 2, 3)
        ChatStore.save(ctx, "A", 1000, listOf(msg("a1", "user", "Hello from this phone", 1000, listOf(mine)),
            msg("a2", "assistant", "Hi", 2000)))
        s.setPinned("A", true)
        val t0 = System.currentTimeMillis()
        // Waits up to 5 s for the queued save of A to be readable, so the first run has A to send.
        while (ChatStore.load(ctx, "A") == null && System.currentTimeMillis() - t0 < 5000) Thread.sleep(20)

        // The other phone brings chat B with its picture and pins it.
        val theirs = b64(9, 8)
        // The second phone knows no revisions. It sends B with its picture under imageData, keyed
        // by the name its message lists, and gives B as its pins with a null base.
        otherPhone(JSONObject().put("have", JSONObject()).put("pins", JSONArray(listOf("B"))).put("pinsBase", JSONObject.NULL)
            .put("chats", JSONArray().put(JSONObject().put("id", "B").put("title", "From the other phone")
                .put("createdAt", 500).put("updatedAt", 600)
                .put("messages", JSONArray().put(rawMsg("b1", "Hello from the other phone", 500, listOf("b1_0.img"))))
                .put("imageData", JSONObject().put("b1_0.img", theirs)))))

        // run returns the ids of chats it took in: B here, and A later, after the other phone
        // changes it.
        assertEquals(setOf("B"), ChatSync.run(ctx))
        assertEquals("", ChatSync.lastProblem)
        assertTrue(ChatSync.pinsChanged)
        // The pins are merged: this phone's A and the other phone's B.
        assertEquals(setOf("A", "B"), s.pinned().toSet())
        // The picture comes back as the same base64 the other phone sent, not as its file name.
        assertEquals(listOf(theirs), ChatStore.load(ctx, "B")!!.second.single().images)
        // With keepTextCopies on, a text copy of B is written under Documents/Ember/Chats, with a
        // name ending in (B).txt.
        val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Ember/Chats")
            .listFiles()!!.single { it.name.endsWith("(B).txt") }
        assertTrue(copy.readText().contains("Hello from the other phone"))

        // The other phone gets A with this phone's picture; it answers in A with a copy that
        // lists no picture, and unpins B.
        val got = otherPhone(JSONObject().put("have", JSONObject()).put("chats", JSONArray())
            .put("pins", JSONArray(listOf("A", "B"))).put("pinsBase", JSONArray(listOf("A", "B"))))
        // Picks A out of the PC's reply. Its imageData carries this phone's picture under
        // a1_0.img.
        val a = (0 until got.getJSONArray("chats").length()).map { got.getJSONArray("chats").getJSONObject(it) }.single { it.getString("id") == "A" }
        assertEquals(mine, a.getJSONObject("imageData").getString("a1_0.img"))
        // revs is sent back as have on the next request.
        val revs = got.getJSONObject("revs")
        // The answer lists a1 with no pictures and adds a3. pinsBase A,B with pins A drops B.
        otherPhone(JSONObject().put("have", revs).put("pins", JSONArray(listOf("A"))).put("pinsBase", JSONArray(listOf("A", "B")))
            .put("chats", JSONArray().put(JSONObject(a.toString()).apply { remove("imageData") }
                .put("messages", JSONArray().put(rawMsg("a1", "Hello from this phone", 1000, emptyList()))
                    .put(rawMsg("a3", "And hello back", 3000, emptyList()))))))

        // Reset, so the assertion below shows that this run changed the pins.
        ChatSync.pinsChanged = false
        assertEquals(setOf("A"), ChatSync.run(ctx))
        val merged = ChatStore.load(ctx, "A")!!.second
        // The merge keeps a2 from this phone and adds a3, in the order a1, a2, a3.
        assertEquals(listOf("a1", "a2", "a3"), merged.map { it.id })
        // a1 keeps its picture, though the incoming copy listed none.
        assertEquals(listOf(mine), merged[0].images)
        // B's unpinning reached this phone.
        assertEquals(listOf("A"), s.pinned())
        assertTrue(ChatSync.pinsChanged)
    }

    @Test
    fun chatsWhoseIdLeadsOutOfTheFolderAreRefusedAndAnUnreachablePcIsNamed() {
        val ctx = RuntimeEnvironment.getApplication()
        val s = ProviderSettings(ctx)
        val other = StandIn("ember_desktop")
        // linkPc points the settings at this second process instead of the class-wide script.
        s.linkPc(other)
        // Another phone (or a bad PC) hands over chats whose ids are paths.
        fun chat(id: String) = JSONObject().put("id", id).put("title", id).put("createdAt", 1).put("updatedAt", 1)
            .put("messages", JSONArray().put(rawMsg("m-$id", "hi", 1, emptyList())))
        val c = URL(other.base + "/ember/chats/sync").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ember")
        // Three chats, with ids ../evil, .hidden and fine, go to the PC.
        c.outputStream.use { it.write(JSONObject().put("chats", JSONArray().put(chat("../evil")).put(chat(".hidden")).put(chat("fine"))).toString().toByteArray()) }
        assertEquals(200, c.responseCode)

        assertEquals(setOf("fine"), ChatSync.run(ctx))
        // No evil.json appears in filesDir, and the list holds only fine.
        assertEquals(false, File(ctx.filesDir, "evil.json").exists())
        assertEquals(listOf("fine"), ChatStore.list(ctx).map { it.id })

        // With the process closed, the next run can't connect, and lastProblem holds the message
        // shown to the user.
        other.close()
        ChatSync.run(ctx)
        assertEquals("Couldn’t reach your PC.", ChatSync.lastProblem)
    }
}
