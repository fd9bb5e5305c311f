/*
 * Unit checks on ProviderSettings over the Robolectric application's storage. They cover how a PC
 * id becomes a bridge URL, how access codes are kept per PC, and which learned PCs are listed and
 * offered. They also check that pins, archive and hidden flags outlive one settings object, and
 * which picked files fileText reads as text. Each test gets its settings through settings(), so
 * objects made in the same test share storage.
 */
package com.pelnono.chat

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ProviderSettingsTest {
    /**
     * Each call builds a new object over the same application, so a second call reads what the
     * first one wrote.
     */
    private fun settings() = ProviderSettings(RuntimeEnvironment.getApplication())

    @Test
    fun pcsAreReachedThroughTheBridgeByPcIdEachWithItsOwnCode() {
        val s = settings()
        s.bridgeUrl = "http://127.0.0.1:9/bridge/"
        // The id is trimmed and lowercased, then appended after pc/ to the bridge URL without
        // doubling its trailing slash: " ABC123def " gives .../bridge/pc/abc123def. With
        // desktopUrl still empty, desktopBase returns an empty string.
        assertEquals("http://127.0.0.1:9/bridge/pc/abc123def", s.baseForPc(" ABC123def "))
        assertEquals("", s.desktopBase())

        s.desktopUrl = "abc123def"
        s.setKey(Provider.DESKTOP, "code-a")
        assertEquals("http://127.0.0.1:9/bridge/pc/abc123def", s.desktopBase())
        // The code set before the switch stays with abc123def. The new PC therefore starts with an
        // empty key, and code-b is stored only for zzz999zzz. keyForPc matches the id regardless
        // of case.
        s.switchPc("zzz999zzz")
        assertEquals("http://127.0.0.1:9/bridge/pc/zzz999zzz", s.desktopBase())
        assertEquals("", s.desktopKey())
        s.setKey(Provider.DESKTOP, "code-b")
        assertEquals("code-a", s.keyForPc("ABC123DEF"))
        s.switchPc("abc123def")
        assertEquals("code-a", s.desktopKey())
        assertEquals("code-b", s.keyForPc("zzz999zzz"))
    }

    @Test
    fun learnedPcsKeepWhatABlankHelloLeavesOutAndOnlyReachableOnesAreShown() {
        val s = settings()
        s.desktopUrl = "abc123def"
        s.setKey(Provider.DESKTOP, "code-a")
        s.learnPc("abc123def", "Den", "Ember Desktop · 2.1", listOf("ollama"))
        // A second hello for the same id in other case, with a blank name and label and a null
        // list, leaves Den and ollama in place instead of clearing them.
        s.learnPc("ABC123DEF", "", "", null)
        // A PC learned with a blank name is listed under its id, and the null list becomes an
        // empty one.
        s.learnPc("zzz999zzz", "", "Ember CLI", null)

        val pcs = s.savedPcs()
        assertEquals(listOf("abc123def", "zzz999zzz"), pcs.map { it.url })
        assertEquals("Den", pcs[0].name)
        assertEquals(listOf("ollama"), s.activePcHas())
        assertEquals("zzz999zzz", pcs[1].name)
        assertEquals(emptyList<String>(), pcs[1].has)
        // The second PC has no access code, so it can't be reached and isn't offered.
        assertEquals(listOf("abc123def"), s.pcsShown().map { it.url })

        // setPcShown matches ids regardless of case, and the flag can be turned back on.
        s.setPcShown("ABC123DEF", false)
        assertFalse(s.pcShown("abc123def"))
        s.setPcShown("abc123def", true)
        assertTrue(s.pcShown("abc123def"))
    }

    @Test
    fun pinsArchiveAndHiddenChatsSurviveANewSettingsObject() {
        val s = settings()
        // Pins keep the order they were set in, and unpinning removes one: b, a, b off, c leaves a
        // then c.
        s.setPinned("b", true); s.setPinned("a", true); s.setPinned("b", false); s.setPinned("c", true)
        s.setArchived("x", true); s.setArchived("y", true); s.setArchived("x", false)
        // Hidden flags are exact keys, so hiding fold:recent leaves recent unhidden.
        s.setSideHidden("fold:recent", true)

        val again = settings()
        assertEquals(listOf("a", "c"), again.pinned())
        assertFalse(again.isArchived("x"))
        assertTrue(again.isArchived("y"))
        assertTrue(again.sideHidden("fold:recent"))
        assertFalse(again.sideHidden("recent"))
    }

    @Test
    fun onlyTextFilesAreReadIntoTheChat() {
        fun doc(name: String, mime: String, bytes: ByteArray) =
            PickedDoc(name, mime, Base64.encodeToString(bytes, Base64.NO_WRAP))
        // The accented text comes back unchanged, so the bytes are decoded as UTF-8.
        assertEquals("héllo", fileText(doc("a.txt", "text/plain", "héllo".toByteArray())))
        // A .md name is read as text even with a generic binary MIME type, while a .pdf is
        // refused. A .txt whose bytes include zeros is refused despite its name and its text/plain
        // type.
        assertEquals("# Notes", fileText(doc("notes.md", "application/octet-stream", "# Notes".toByteArray())))
        assertNull(fileText(doc("paper.pdf", "application/pdf", "%PDF-1.4".toByteArray())))
        assertNull(fileText(doc("fake.txt", "text/plain", byteArrayOf(0x50, 0x4B, 0, 0))))
    }
}
