/*
 * Draws a check icon tinted with the primary colour, with the translated "Shown" description, only
 * when shown is true. Otherwise it emits nothing and leaves the slot empty.
 */
package com.pelnono.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun ShownCheckIcon(shown: Boolean) {
    if (shown) Icon(
        Icons.Default.Check, tr("Shown"),
        tint = MaterialTheme.colorScheme.primary
    )
}
