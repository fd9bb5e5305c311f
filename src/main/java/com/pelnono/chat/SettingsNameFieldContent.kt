/*
 * Supplies a single-line text field bound to the shared typed state. It shows typed.value and
 * writes every edit straight back, untrimmed, so the save button later reads exactly what was
 * entered.
 */
package com.pelnono.chat

import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SettingsNameFieldContent(
    private val typed: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        OutlinedTextField(
            value = typed.value,
            onValueChange = { typed.value = it },
            singleLine = true,
            placeholder = { Text(tr("Your name")) },
        )
    }
}
