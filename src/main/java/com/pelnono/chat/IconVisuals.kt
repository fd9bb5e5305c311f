package com.pelnono.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons drawn from vectors rather than the app's drawables. */
object IconVisuals {
    fun menu(): ImageVector = Icons.Default.Menu
}
