package com.pelnono.chat

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AgentVoicesTest {
    private fun voice(name: String, country: String, features: Set<String> = emptySet()) =
        Voice(name, Locale(Locale.getDefault().language, country), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, features)

    @Test
    fun eachAgentGetsItsOwnVoiceAcrossAccentsAndKeepsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        val all = setOf(voice("a-us", "US"), voice("b-us", "US"), voice("c-gb", "GB"), voice("d-au", "AU"),
            voice("e-us", "US", setOf("notInstalled")))
        val tts = object : TextToSpeech(ctx, null) {
            override fun getVoices() = all
            override fun getDefaultVoice() = all.first { it.name == "a-us" }
        }
        // Lead stays on the engine default.
        assertNull(AgentVoices.googleFor(ctx, tts, "GPT 5"))
        // The default voice counts as taken; the others go round the accents.
        val first = AgentVoices.googleFor(ctx, tts, "Qwen 3")!!.name
        val second = AgentVoices.googleFor(ctx, tts, "Llama 3")!!.name
        val third = AgentVoices.googleFor(ctx, tts, "Gemma 3")!!.name
        assertEquals(listOf("c-gb", "d-au", "b-us"), listOf(first, second, third))
        // Asked again, an agent keeps its voice; a voice not installed is never handed out.
        assertEquals("d-au", AgentVoices.googleFor(ctx, tts, "Llama 3")!!.name)
        assertNull(AgentVoices.googleFor(ctx, tts, "Phi 4"))
        // A pick wins, even one another agent holds.
        AgentVoices.chooseGoogle(ctx, "Phi 4", "c-gb")
        assertEquals("c-gb", AgentVoices.googleFor(ctx, tts, "Phi 4")!!.name)
    }
}
