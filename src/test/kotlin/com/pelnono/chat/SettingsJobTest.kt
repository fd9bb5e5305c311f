/*
 * Drives the settings screen on a wide layout: it sets a name, picks a language, tries the dark
 * and grey looks, flips two switches and makes a backup copy. An app-lock secret and a desktop
 * access code are stored before the app starts. The final check can then confirm that neither the
 * typed name nor the code appears in the written backup. Saved preferences are read straight from
 * the appearance store to see what each tap stored.
 */
package com.pelnono.chat

import android.os.Environment
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h891dp-xhdpi")
class SettingsJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun nameLanguageAppearanceAndASealedBackup() {
        val app = RuntimeEnvironment.getApplication()
        // The secret is kept before startApp, so the backup made at the end has a secret to seal
        // with.
        AppLock.keep(app, "app-lock secret 4711".toByteArray())
        startApp(rule) { setKey(Provider.DESKTOP, "code-5309") }.use { scenario ->
            rule.onNodeWithText("No AI agent connected yet - tap here to add one").performClick()

            rule.onNodeWithText("Your name").performClick()
            // onNode requires a single match, so the name dialog must hold exactly one editable
            // field.
            rule.onNode(hasSetTextAction()).performTextInput("Marisol")
            rule.onNodeWithText("Save").performClick()
            rule.onNodeWithText("Marisol").assertExists()

            // The language shows from the next start of the app; the row names it now.
            rule.onNodeWithText("Language").performClick()
            rule.onNodeWithText("Deutsch").performClick()
            rule.onNodeWithText("Deutsch").assertExists()
            // The choice is stored as the tag de under language in the appearance preferences.
            assertEquals("de", app.getSharedPreferences("appearance", 0).getString("language", null))

            // The titles are drawn light on the dark and the grey sheet.
            for (look in listOf("Dark", "Grey")) {
                rule.onNode(hasText("Appearance") and hasClickAction()).performClick()
                rule.onNodeWithText(look).performClick()
                // Each look is picked again through the Appearance row, and the Your name row must
                // measure a contrast above 100 in each one.
                assertTrue(look, scenario.contrast(rule, hasText("Your name")) > 100)
            }
            rule.onNodeWithText("Grey").assertExists()
            // Grey is the last look picked, so it is the one stored, in lower case.
            assertEquals("grey", app.getSharedPreferences("appearance", 0).getString("mode", null))

            // A switch flips on a tap, and back on the next.
            for (title in listOf("Keep a text copy of every chat", "Browser jobs")) {
                // The switch is matched as a toggleable node under the row with the title, so a
                // tap on the title text itself must flip it.
                val switch = rule.onNode(isToggleable() and hasAnyAncestor(hasText(title)))
                // The row is scrolled into view first, since it can sit below the visible part of
                // the screen.
                rule.onNodeWithText(title).performScrollTo().performClick()
                switch.assertIsOn()
                rule.onNodeWithText(title).performClick()
                switch.assertIsOff()
            }

            // The backup is sealed with the app-lock secret.
            rule.onNodeWithText("Copy now").performScrollTo().performClick()
            rule.waitForText("Copied just now.")
            // This is the path the settings backup is written to: .ember/settings.json under the
            // public Documents folder.
            val copy = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), ".ember/settings.json").readText()
            // Sealing hides both the name typed in the session and the access code set before the
            // start.
            assertFalse(copy.contains("Marisol") || copy.contains("code-5309"))
        }
    }
}
