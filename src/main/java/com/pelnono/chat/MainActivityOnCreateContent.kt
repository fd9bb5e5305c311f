/*
 * Builds the activity's themed Compose root: it resolves Appearance.mode into a dark flag, stores
 * it in Appearance.dark, matches system-bar icons to it, then wraps MainActivityContent in a
 * MaterialTheme chosen by mode.
 */
package com.pelnono.chat

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

internal class MainActivityOnCreateContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // Any mode other than "light" or "system", including "grey", counts as dark.
        val dark = when (Appearance.mode) {
            "light" -> false
            "system" -> isSystemInDarkTheme()
            else -> true
        }
        Appearance.dark = dark
        // Match the system-bar icons to the effective theme after each composition.
        val view = LocalView.current
        SideEffect {
            val controller = WindowCompat.getInsetsController(activity.window, view)
            controller.isAppearanceLightStatusBars = !dark
            controller.isAppearanceLightNavigationBars = !dark
        }
        MaterialTheme(
            colorScheme = when {
                // "grey" is checked before dark, so it gets its own scheme while bars stay
                // dark-styled.
                Appearance.mode == "grey" -> EmberGrey
                dark -> EmberColors
                else -> EmberLight
            },
            content = { MainActivityContent(activity)() }
        )
    }
}
