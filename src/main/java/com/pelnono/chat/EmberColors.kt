package com.pelnono.chat

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

// Ember's orange.
private val Accent = Color(0xFFFF7A1A)

/** The black look. */
val EmberColors = darkColorScheme(
    primary = Accent, onPrimary = Color.Black,
    background = Color(0xFF000000), surface = Color(0xFF000000),
    surfaceVariant = Color(0xFF1F2024), onSurfaceVariant = Color(0xFF9A9BA1),
    outline = Color(0xFF3A3B41), outlineVariant = Color(0xFF2C2D32),
)

/** The grey look: dark, on the grey sheet and cards. */
val EmberGrey = darkColorScheme(
    primary = Accent, onPrimary = Color.Black,
    background = Color(0xFF141518), surface = Color(0xFF141518),
    surfaceVariant = Color(0xFF1F2024), onSurfaceVariant = Color(0xFF9A9BA1),
    outline = Color(0xFF3A3B41), outlineVariant = Color(0xFF2C2D32),
)

/** The light look. */
val EmberLight = lightColorScheme(
    primary = Accent, onPrimary = Color.White,
    background = Color(0xFFFFFFFF), surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFF1F2F4), onSurfaceVariant = Color(0xFF5F6368),
    outline = Color(0xFFD9DCE1), outlineVariant = Color(0xFFE2E4E8),
)

/** Divider between rows, following the look. */
val LineGrey: Color get() = Appearance.line

/** Quiet tint for chevrons and secondary marks. */
val MutedSlate = Color(0xFF8A8A8A)
