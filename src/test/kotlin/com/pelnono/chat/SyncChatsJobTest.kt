package com.pelnono.chat

import android.os.Environment
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 18: with sync on, chats with their pictures and pins go to the PC and come back; a deleted chat goes there too; text copies are kept. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp-xhdpi")
class SyncChatsJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    /** What another phone (or this test) sends the PC's sync route, and its answer. */
    private fun sync(pc: StandIn, body: JSONObject): JSONObject {
        val c = URL(pc.base + "/ember/chats/sync").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ember")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun onPc(pc: StandIn): Map<String, String> = sync(pc, JSONObject()).getJSONArray("chats")
        .let { a -> (0 until a.length()).associate { a.getJSONObject(it).getString("title") to a.getJSONObject(it).getString("id") } }

    private fun inMenu(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(hasTestTag("sideMenu")))

    @Test fun chatsGoToThePcAndComeBack() {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        val t = System.currentTimeMillis()
        StandIn("ember_desktop").use { pc ->
            // Another phone synced a pinned chat with a picture.
            sync(pc, JSONObject().put("pins", JSONArray().put("lisbon")).put("chats", JSONArray().put(JSONObject(
                """{"id":"lisbon","title":"Trip to Lisbon","createdAt":$t,"updatedAt":$t,"messages":[
                   {"id":"m1","role":"user","text":"Trip to Lisbon","time":$t,"images":["m1_0.img"]},
                   {"id":"m2","role":"assistant","text":"Pack light.","time":$t,"model":"llama3.2:3b","images":[]}]}""")
                .put("imageData", JSONObject().put("m1_0.img", Base64.getEncoder().encodeToString(png))))))

            startApp(rule) { linkPc(pc); active = Provider.DESKTOP; activeModel = "llama3.2:3b"; syncChats = true; keepTextCopies = true }.use { app ->
                // It comes to this phone, pinned (its picture is looked at below).
                rule.waitForText("Trip to Lisbon")
                rule.onNode(hasText("Pinned") and hasAnyAncestor(hasTestTag("sideMenu"))).assertExists()
                // A chat of this phone goes to the PC when the app comes back to the front, and its pin when pinned.
                rule.send("hello from this phone")
                app.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
                rule.waitLetting { "hello from this phone" in onPc(pc) }
                val id = onPc(pc).getValue("hello from this phone")
                rule.waitFor(hasTestTag("chatMenu:$id"))
                rule.onNodeWithTag("chatMenu:$id").performClick()
                rule.onNodeWithText("Pin").performClick()
                rule.waitLetting { sync(pc, JSONObject()).getJSONArray("pins").toString() == """["lisbon","$id"]""" }

                // Plain-text copies of both.
                val copies = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Ember/Chats")
                assertTrue(File(copies, "hello from this phone ($id).txt").readText().contains("Backwards: phone this from hello"))
                assertTrue(File(copies, "Trip to Lisbon (lisbon).txt").readText().contains("Pack light."))

                // The other phone's chat opens with its picture.
                inMenu("Trip to Lisbon").performClick()
                rule.waitForText("Pack light.")
                rule.onNodeWithContentDescription("Picture — tap to view full screen").assertExists()

                // Deleted here, deleted on the PC.
                rule.onNodeWithTag("chatMenu:$id").performClick()
                rule.onNodeWithText("Delete").performClick()
                rule.onNodeWithText("Delete").performClick()
                rule.waitLetting { "hello from this phone" !in onPc(pc) }
                assertEquals(setOf("Trip to Lisbon"), onPc(pc).keys)
            }
        }
    }
}
