/*
 * Builds the body of a settings group: a name row, a divider, and a language row with a dropdown
 * attached. The rows never change settings themselves. They only set the shared naming and
 * langOpen flags, and other code reacts to those flags. The dropdown's visibility follows langOpen
 * directly.
 */
package com.pelnono.chat

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

internal class SettingsColumnContent(
    private val vm: ChatViewModel,
    private val naming: MutableState<Boolean>,
    private val langs: List<Pair<String, String>>,
    private val chosen: String,
    private val langOpen: MutableState<Boolean>,
    private val ctx: Context,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(settingsGroup: ColumnScope) {
        // A blank or all-whitespace stored name shows the translated "Not set" placeholder
        // instead.
        val name = vm.settings.yourName.ifBlank { tr("Not set") }
        SettingsNavRow(R.drawable.ic_person, "Your name", "How Ember addresses you", name) { naming.value = true }
        SettingsDivider()
        // The Box anchors the dropdown to the language row, so the menu opens next to it.
        Box(contentAlignment = Alignment.TopStart) {
            // If chosen matches no pair's first element, the row shows an empty value.
            val current = langs.firstOrNull { it.first == chosen }?.second ?: ""
            SettingsNavRow(R.drawable.ic_globe, "Language", tr("16 languages"), current) { langOpen.value = true }
            // Dismissing the menu clears langOpen, which hides it again.
            DropdownMenu(expanded = langOpen.value, onDismissRequest = { langOpen.value = false }) {
                SettingsLanguageMenu(langs, ctx, chosen, langOpen)
            }
        }
    }
}
