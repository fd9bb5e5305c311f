package com.pelnono.chat

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/** Job 13: a reply read aloud by itself (auto speak) and on demand, each agent in its own installed voice; Stop; pause and resume with the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ReadAloudJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun replyIsReadAloudStopsAndPausesWithTheApp() {
        // The phone: one speech engine with two installed voices of its language.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ResolveInfo().apply {
            serviceInfo = ServiceInfo().apply { packageName = "com.example.tts"; name = "Tts"; nonLocalizedLabel = "Speech"; applicationInfo = ApplicationInfo() }
        })
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        val installed = listOf("en-GB-x-one", "en-US-x-two").map { Voice(it, Locale.forLanguageTag(it.take(5)), 400, 200, false, emptySet()) }
        installed.forEach { ShadowTextToSpeech.addVoice(it) }

        StandIn("ember_desktop", "--models", "alpha,beta").use { pc ->
            startApp(rule) { linkPc(pc); active = Provider.DESKTOP; activeModel = "alpha"; setAutoSpeak(true) }.use { scenario ->
                val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
                val engine = shadowOf(tts)
                engine.onInitListener.onInit(TextToSpeech.SUCCESS)
                rule.waitForIdle()
                assertEquals(Speaker.SystemVoice.OK, Speaker.systemVoice)

                // Auto speak reads the reply once it ends, in one of the phone's installed voices.
                rule.send("one two")
                val said = "alpha read 2 words. Backwards: two one"
                rule.waitUntil(20_000) { said in engine.spokenTextList }
                val voice = engine.currentVoice
                assertTrue("voice $voice", voice in installed)

                // Another agent's reply is read in another installed voice.
                rule.onNodeWithTag("modelPicker").performClick()
                rule.waitForText("beta")
                rule.onNodeWithText("beta").performClick()
                rule.send("three")
                rule.waitUntil(20_000) { engine.lastSpokenText == "beta read 1 word. Backwards: three" }
                assertTrue(engine.currentVoice in installed)
                assertNotEquals(voice, engine.currentVoice)

                // Read aloud on demand: alpha's reply again, in alpha's voice.
                val before = engine.spokenTextList.size
                rule.onAllNodesWithContentDescription("Read aloud")[0].performClick()
                rule.waitForIdle()
                assertEquals(before + 1, engine.spokenTextList.size)
                assertEquals(said, engine.lastSpokenText)
                assertEquals(voice, engine.currentVoice)

                // While the engine is still speaking (it reports no end), leaving the app pauses and returning resumes.
                tts.setOnUtteranceProgressListener(null)
                rule.onAllNodesWithContentDescription("Read aloud")[0].performClick()
                rule.onNodeWithContentDescription("Stop reading").assertExists()
                scenario.moveToState(Lifecycle.State.STARTED)
                assertTrue(engine.isStopped)
                val spoken = engine.spokenTextList.size
                scenario.moveToState(Lifecycle.State.RESUMED)
                rule.waitForIdle()
                assertEquals(spoken + 1, engine.spokenTextList.size)
                assertEquals(said, engine.lastSpokenText)

                // Stop ends it for good: nothing is read again when the app comes back.
                rule.onNodeWithContentDescription("Stop reading").performClick()
                assertTrue(engine.isStopped)
                rule.onNodeWithContentDescription("Stop reading").assertDoesNotExist()
                scenario.moveToState(Lifecycle.State.STARTED)
                scenario.moveToState(Lifecycle.State.RESUMED)
                rule.waitForIdle()
                assertEquals(spoken + 1, engine.spokenTextList.size)
            }
        }
    }
}
