/*
 * Checks AgentVoices.googleFor against a TextToSpeech whose voice list and default voice are fixed
 * in the test, so the choice depends only on the agent name and the voices given.
 */
package com.pelnono.chat

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.test.core.app.ApplicationProvider
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentVoicesTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * All voices share the same quality, latency and features, so only the name and country tell
     * them apart.
     */
    private fun voice(name: String, country: String) = Voice(name, Locale("en", country), 400, 200, false, emptySet())

    @Test
    fun eachAgentGetsItsOwnVoiceRoundRobinAcrossAccentsAndLeadKeepsTheDefault() {
        // Pins the default locale so the result doesn't depend on the machine running the test.
        Locale.setDefault(Locale.US)
        val a = voice("a", "US"); val b = voice("b", "US"); val c = voice("c", "GB")
        val tts = object : TextToSpeech(ctx, null) {
            override fun getVoices() = setOf(a, b, c)
            override fun getDefaultVoice() = a
        }
        // Llama gets the only GB voice, Qwen gets b, and asking again for Llama returns c, so each
        // agent's voice stays fixed between calls; Gemma and GPT-5 get null.
        assertEquals("c", AgentVoices.googleFor(ctx, tts, "Llama")?.name)
        assertEquals("b", AgentVoices.googleFor(ctx, tts, "Qwen")?.name)
        assertEquals("c", AgentVoices.googleFor(ctx, tts, "Llama")?.name)
        assertNull(AgentVoices.googleFor(ctx, tts, "Gemma"))
        assertNull(AgentVoices.googleFor(ctx, tts, "GPT-5"))
    }
}
