/*
 * Builds the side menu's Workspace section: an uppercased, translated heading followed by four
 * WorkCard rows in a column spaced 10dp apart. The two settings cards first write
 * vm.settingsStart, then navigate to Screen.SETTINGS. The terminal and pictures cards navigate
 * straight to their routes. Click lambdas are remembered, keyed on what they capture, so each card
 * gets the same lambda across recompositions.
 */
package com.pelnono.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Workspace navigation cards, emitted as an item of the side menu's chat list.
// `current` highlights the card for the route currently open.
@Composable
internal fun LazyItemScope.SideMenuWorkspaceItem(vm: ChatViewModel, onGo: (String) -> Unit, current: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(top = 10.dp),
    ) {
        Text(tr("Workspace").uppercase(), modifier = Modifier.padding(start = 8.dp, top = 6.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The section key is assigned before onGo, so it is already set when navigation to
        // settings starts.
        val openDevices = remember(vm, onGo) { { vm.settingsStart = "devices"; onGo(Screen.SETTINGS) } }
        WorkCard(R.drawable.ic_computer, "My computers", "Devices & connections", false, openDevices)
        // Both settings cards pass false, so neither is highlighted even while settings is open.
        val openAi = remember(vm, onGo) { { vm.settingsStart = "ai"; onGo(Screen.SETTINGS) } }
        WorkCard(R.drawable.ic_brain, "AI & Models", "Providers & local models", false, openAi)
        // Keyed only on onGo because this lambda does not touch vm.
        val openTerminal = remember(onGo) { { onGo(Screen.TERMINAL) } }
        WorkCard(R.drawable.ic_terminal, "Terminal & SSH", "Shells & remote sessions", current == Screen.TERMINAL, openTerminal)
        val openPictures = remember(onGo) { { onGo(Screen.PICTURES) } }
        WorkCard(R.drawable.ic_gallery, "My pictures", "Images & generations", current == Screen.PICTURES, openPictures)
    }
}
