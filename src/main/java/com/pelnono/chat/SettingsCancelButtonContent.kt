/*
 * Supplies the cancel button for the name editor: it only sets the shared naming flag to false and
 * writes nothing to the settings.
 */
package com.pelnono.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsCancelButtonContent(
    private val naming: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Whatever is in the typed field stays unsaved, because only the save button copies it
        // into the settings.
        TextButton(
            onClick = { naming.value = false },
            content = { Text(tr("Cancel")) },
        )
    }
}
