package com.pelnono.chat

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * The app's look. The chrome reads these instead of hardcoded greys, so
 * flipping the mode recolours the whole screen.
 */
object Appearance {

    /** The picked look, such as "system", "dark" or "grey". */
    var mode by mutableStateOf("dark")
        /**
         * Only load and pick change the mode, and pick also persists it.
         */
        private set

    /** Whether the dark palette is in use. */
    var dark by mutableStateOf(true)

    /**
     * Grey overrides sheet and card whatever dark says; edge and line follow dark alone.
     */
    val sheet get() = Color(if (mode == "grey") 0xFF141518 else if (dark) 0xFF000000 else 0xFFFFFFFF)  // #141518 · #000000 · #ffffff
    val card get() = Color(if (mode == "grey") 0xFF1F2024 else if (dark) 0xFF000000 else 0xFFF1F2F4)  // #1f2024 · #000000 · #f1f2f4
    val edge get() = Color(if (dark) 0xFF3A3B41 else 0xFFD9DCE1)              // #3a3b41 · #d9dce1
    val line get() = Color(if (dark) 0xFF2C2D32 else 0xFFE2E4E8)              // #2c2d32 · #e2e4e8

    /**
     * An unset preference means "system", unlike the "dark" held before load runs.
     */
    fun load(ctx: Context) {
        mode = ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .getString("mode", "system") ?: "system"
    }

    fun pick(ctx: Context, m: String) {
        mode = m
        ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putString("mode", m).apply()
    }
}
