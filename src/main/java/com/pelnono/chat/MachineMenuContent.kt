/*
 * Lists the saved SSH machines in a dropdown and puts a check beside the one whose host, user and
 * port match the current settings. Picking a machine closes the menu through the shared picking
 * flag. Unless it is already checked with the terminal still open, the choice is handed to
 * useMachine and the terminal is then closed and connected again.
 */
package com.pelnono.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/** The terminal's server menu: one item per saved machine (picking one reconnects the terminal to
 *  it), then one that opens the machines in Settings. */
@Composable
fun MachineMenuContent(machines: List<ProviderSettings.SshMachine>, onMachines: () -> Unit, vm: ChatViewModel, picking: MutableState<Boolean>) {
    val s = vm.settings
    for (m in machines) {
        // The host is compared ignoring case; user and port must be equal. Example: "Box.local"
        // against a setting of "box.local", with the same user and port 22, counts as here.
        val here = m.host.equals(s.sshHost, true) && m.user == s.sshUser && m.port == s.sshPort
        DropdownMenuItem(
            text = {
                Column {
                    Text(m.name)
                    Text("${m.user}@${m.host}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            },
            leadingIcon = { if (here) Icon(Icons.Default.Check, contentDescription = null, tint = MaterialTheme.colorScheme.primary) },
            onClick = {
                picking.value = false
                if (!here || !SshTerminal.open) {
                    // Runs for a different machine, or for the checked one while SshTerminal.open
                    // is false. Tapping the checked machine on a live terminal only closes the
                    // menu.
                    useMachine(s, m)
                    // Order: useMachine gets s first, then the old session closes, then connect
                    // gets the same s.
                    SshTerminal.close()
                    SshTerminal.connect(s)
                }
            },
        )
    }
    // Its label depends only on whether the list is empty. Either way it closes the menu before
    // onMachines.
    DropdownMenuItem(
        text = { Text(tr(if (machines.isEmpty()) "Add a machine\u2026" else "Edit machines\u2026")) },
        onClick = { picking.value = false; onMachines() },
    )
}
