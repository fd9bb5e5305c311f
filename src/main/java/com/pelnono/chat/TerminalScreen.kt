/*
 * Builds the Compose screen for an SSH terminal on top of the shared `SshTerminal` object. The
 * screen reads its `open`, `connecting`, `problem` and `screen` state, and calls `connect`,
 * `close`, `key`, `write` and `send` on it. On first show it connects with `vm.settings` if no
 * session is open, shows a toast whenever `problem` changes to non-empty text, and keeps the
 * newest output in view. The top bar holds a server switcher over the saved machines and a
 * Connect/Disconnect button. Below the output sit a row of quick keys drawn by `TermKey` and a
 * one-line command field.
 */
package com.pelnono.chat

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * An SSH terminal driven by [SshTerminal]: the screen text, a row of quick keys,
 * and a line field for commands. Scrolls to the newest output as the screen text changes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TerminalScreen(vm: ChatViewModel, showMenuButton: Boolean, onMenu: () -> Unit, onBack: () -> Unit, onMachines: () -> Unit = {}) {
    // Held only to give the problem toast a context.
    val ctx = LocalContext.current
    // The command text is kept by `rememberSaveable`, so it survives configuration changes such as
    // rotation; it is reset to "" after each send.
    var typed by rememberSaveable { mutableStateOf("") }
    // Because the output list uses `reverseLayout`, item 0 lies at the bottom, so this state is
    // what pins the view to the newest output.
    val scroll = rememberLazyListState()

    // Connect the first time the screen opens (no-op if already open).
    LaunchedEffect(Unit) { if (!SshTerminal.open) SshTerminal.connect(vm.settings) }
    // Keyed on the problem text, so this runs again only when that text changes. An empty string
    // means there is nothing to report, and the same message set twice in a row does not toast
    // again.
    LaunchedEffect(SshTerminal.problem) {
        if (SshTerminal.problem.isNotEmpty()) {
            // With no saved machines, the raw problem is replaced by a hint that points to where
            // servers are added.
            val msg = if (vm.settings.sshMachines().isEmpty())
                tr("Add a server first: Settings → Devices & Remote → My remote machines")
            else tr(SshTerminal.problem)
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
        }
    }
    // Keep the newest line in view as output streams in.
    LaunchedEffect(SshTerminal.screen) {
        // In the reversed layout, scrolling to item 0 brings the bottom of the single text item
        // into view each time the screen text changes.
        if (SshTerminal.screen.isNotEmpty()) scroll.scrollToItem(0)
    }

    // `imePadding` lifts the whole column above the soft keyboard, so the quick keys and the
    // command field stay visible while typing.
    Column(Modifier.fillMaxSize().imePadding()) {
        // The title shows the current server's name; tapping it opens a switcher
        // over the saved machines.
        TopAppBar(
            title = {
                Column {
                    // Plain `remember`, so the switcher starts closed again after the screen is
                    // recreated.
                    val picking = remember { mutableStateOf(false) }
                    // The list is keyed on `picking`, so it is read again each time the menu opens
                    // or closes and picks up machines saved meanwhile.
                    val machines = remember(picking.value) { vm.settings.sshMachines() }
                    // A saved machine counts as current when its host matches `sshHost` ignoring
                    // case and its user matches `sshUser` exactly. If none matches, the title
                    // falls back to "Server".
                    val here = machines.firstOrNull {
                        it.host.equals(vm.settings.sshHost, true) && it.user == vm.settings.sshUser
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Terminal", fontSize = 17.sp)
                        Spacer(Modifier.width(12.dp))
                        // Clicking the server name drops the saved servers.
                        Box {
                            Row(
                                Modifier.clickable { picking.value = true },
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    here?.name ?: "Server",
                                    fontSize = 15.sp,
                                    color = MaterialTheme.colorScheme.primary,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Icon(
                                    Icons.Default.ArrowDropDown,
                                    contentDescription = "Choose a server",
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                            }
                            // Shown while `picking` is true and cleared on dismiss. The same
                            // `picking` state is handed to `MachineMenuContent` together with the
                            // list.
                            DropdownMenu(picking.value, { picking.value = false }) {
                                MachineMenuContent(machines, onMachines, vm, picking)
                            }
                        }
                    }
                }
            },
            navigationIcon = {
                // Menu button, only when the caller asks for it.
                if (showMenuButton) IconButton(onClick = onMenu) {
                    Icon(Icons.Default.Menu, contentDescription = tr("Open menu"))
                }
            },
            actions = {
                if (SshTerminal.open) {
                    TextButton(onClick = { SshTerminal.close() }) { Text(tr("Disconnect")) }
                } else if (!SshTerminal.connecting) {
                    TextButton(onClick = { SshTerminal.connect(vm.settings) }) { Text(tr("Connect")) }
                }
                // Leave the terminal screen.
                IconButton(onClick = onBack) { Icon(Icons.Default.Close, contentDescription = tr("Close")) }
            },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )

        // Terminal output, newest at the bottom.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().background(Color.Black).padding(horizontal = 8.dp),
            state = scroll,
            reverseLayout = true,
        ) { item { Text(SshTerminal.screen, fontFamily = FontFamily.Monospace, fontSize = 11.sp, lineHeight = 14.sp, color = Color.White) } }

        // Quick keys — send control codes and arrow sequences.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
        ) {
            // These are ASCII control codes; a Ctrl-letter code is the letter's position in the
            // alphabet: C is 3, D is 4, Z is 26. Tab is 9 and Esc is 27.
            TermKey("Ctrl-C") { SshTerminal.key(3) }
            TermKey("Ctrl-D") { SshTerminal.key(4) }
            TermKey("Ctrl-Z") { SshTerminal.key(26) }
            TermKey("Tab") { SshTerminal.key(9) }
            TermKey("Esc") { SshTerminal.key(27) }
            // Arrows are sent with `write` as ANSI cursor sequences, ESC followed by "[" and a
            // letter: A up, B down, C right, D left.
            TermKey("↑") { SshTerminal.write("\u001B[A") }
            TermKey("↓") { SshTerminal.write("\u001B[B") }
            TermKey("←") { SshTerminal.write("\u001B[D") }
            TermKey("→") { SshTerminal.write("\u001B[C") }
            // Unlike the keys above, Clear goes through `send` as the command text "clear", the
            // same path the command field uses.
            TermKey("Clear") { SshTerminal.send("clear") }
        }

        // Type a command and send it with the button.
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The field is disabled while no session is open, so text can only be entered when
            // there is somewhere to send it.
            OutlinedTextField(
                value = typed, onValueChange = { typed = it },
                modifier = Modifier.weight(1f), singleLine = true, enabled = SshTerminal.open,
                textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp),
                placeholder = { Text("Run a command", fontSize = 13.sp) }, shape = RoundedCornerShape(24.dp),
            )
            Spacer(Modifier.width(8.dp))
            // The text goes to `send` and the field is then emptied. An empty field still calls
            // `send` with "", like any other line.
            IconButton(
                onClick = { SshTerminal.send(typed); typed = "" },
                modifier = Modifier.clip(RoundedCornerShape(24.dp)).background(MaterialTheme.colorScheme.primary),
                enabled = SshTerminal.open,
            ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = tr("Run"), tint = MaterialTheme.colorScheme.onPrimary) }
        }
    }
}

/**
 * Draws one quick key as a rounded chip. The clip comes before the background so the fill takes
 * the rounded shape. `clickable` comes before the padding, so the whole padded chip is the touch
 * target.
 */
@Composable
private fun TermKey(label: String, onClick: () -> Unit) {
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        fontFamily = FontFamily.Monospace, fontSize = 13.sp, fontWeight = FontWeight.Medium,
        color = MaterialTheme.colorScheme.onSurface,
    )
}
