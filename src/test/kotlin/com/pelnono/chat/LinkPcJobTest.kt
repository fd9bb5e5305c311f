package com.pelnono.chat

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Job 2: Settings > My computers links a PC by its PC ID (through the bridge) and access code,
 *  greets it, loads its models, and pairs this phone with the PC's 6-digit code. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h900dp-mdpi")
class LinkPcJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun linkByPcIdThenVerify() {
        StandIn("ember_desktop", "--code", "open-sesame", "--pair", "246810", "--name", "Attic box", "--models", "qwen3:4b,gemma3:1b").use { pc ->
            startApp(rule) { bridgeUrl = pc.base }.use {
                rule.onNodeWithText("My computers").performClick()
                rule.onNode(hasSetTextAction() and hasText("PC ID")).performTextInput("atticbox7")
                rule.onNode(hasSetTextAction() and hasText("Access code")).performTextInput("open-sesame")
                rule.onNodeWithText("Link").performClick()
                rule.waitForText("PC connected")
                rule.waitForText("Attic box")
                rule.waitForText("Ember Desktop · stand-in")
                // substring = false makes the model name match only a whole text node, not part of
                // a longer line.
                rule.waitForText("gemma3:1b", substring = false)
                val s = ProviderSettings(RuntimeEnvironment.getApplication())
                rule.waitUntil(20_000) { s.catalog(Provider.DESKTOP) == listOf("qwen3:4b", "gemma3:1b") }

                val code = rule.onNode(hasSetTextAction() and hasText("6-digit code"))
                code.performScrollTo().performTextInput("135790")
                rule.onNodeWithText("Verify").performScrollTo().performClick()
                rule.waitForText("That code doesn't match the one on this PC")
                // Replacing the text instead of typing leaves only the right code in the field.
                code.performTextReplacement("246810")
                rule.onNodeWithText("Verify").performClick()
                rule.waitForText("Connected.", substring = false)
                // A successful pairing leaves a key for the DESKTOP provider made of 32 lowercase
                // hex characters.
                assertTrue(s.key(Provider.DESKTOP).matches(Regex("[0-9a-f]{32}")))

                // A second PC shows in the Your PCs list at once, with its tick beside the first.
                rule.onNode(hasSetTextAction() and hasText("PC ID")).performScrollTo().performTextReplacement("denbox01")
                rule.onNodeWithText("Link").performClick()
                // Waits until two "Shown" marks exist, one for each linked PC.
                rule.waitLetting { rule.onAllNodesWithContentDescription("Shown").fetchSemanticsNodes().size == 2 }
            }
        }
    }
}
