/*
 * Supplies the save button for the name editor. It stores the typed text, trimmed, into the
 * settings, closes the editor by clearing naming, then increments settingsVersion.
 */
package com.pelnono.chat

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsSaveButtonContent(
    private val vm: ChatViewModel,
    private val typed: MutableState<String>,
    private val naming: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // An entry of only spaces saves as an empty name, which the settings column then shows as
        // the "Not set" placeholder.
        TextButton(
            onClick = {
                vm.settings.yourName = typed.value.trim()
                naming.value = false
                vm.settingsVersion++
            },
            content = { Text(tr("Save")) },
        )
    }
}
