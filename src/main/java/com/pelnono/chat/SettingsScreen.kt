/*
 * Settings screen. One composable holds the current page as a slash path, draws a top bar and a
 * scrolling body, and hands the body to a page composable; every page change goes through the
 * `page` state. The main page writes its switches into `vm.settings`, then bumps
 * `vm.settingsVersion` so pages that read it draw again. The backup card runs `SettingsBackup`
 * calls on the IO dispatcher and reports each outcome as an English note, which is translated when
 * drawn. When a restore finds a backup waiting for a key, it opens an unlock dialog that decodes a
 * base32 key. The cards, headings, rows and dividers at the end are shared by the settings pages.
 */
package com.pelnono.chat

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.outlined.Backup
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Restore
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The languages Words has a table for, plus English; "" follows the phone. */
private val LANGUAGES = listOf(
    "en" to "English", "es" to "Español", "it" to "Italiano", "fr" to "Français", "de" to "Deutsch",
    "nl" to "Nederlands", "pl" to "Polski", "pt" to "Português", "ru" to "Русский", "tr" to "Türkçe",
    "ar" to "العربية", "zh" to "中文", "ja" to "日本語", "ko" to "한국어", "vi" to "Tiếng Việt",
    "hi" to "हिन्दी", "id" to "Bahasa Indonesia",
)

/** The looks Appearance knows, with their labels. */
private val LOOKS = listOf("system" to "Same as phone", "dark" to "Dark", "light" to "Light", "grey" to "Grey")

/** Settings, opening at [ChatViewModel.settingsStart]: "" (the main page), "ai", "devices" or
 *  "devices/remote". Back climbs to the page above the one it opened at, then leaves. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: ChatViewModel, menuHidden: Boolean, onMenuToggle: () -> Unit, onBack: () -> Unit, onSignIn: () -> Unit, onOpenTerminal: () -> Unit) {
    // The start page is taken once, so the next visit from elsewhere opens at the main page.
    val start = remember { vm.settingsStart.also { vm.settingsStart = "" } }
    // rememberSaveable keeps the open subpage across configuration changes, such as a rotation.
    var page by rememberSaveable { mutableStateOf(start) }
    // Climbing drops the last path segment. From "devices/remote" it goes to "devices". From "ai"
    // it goes to "" (the default, since there is no slash). Once the page is the one Settings
    // opened at, or the main page, it leaves instead.
    val up: () -> Unit = { if (page == start || page.isEmpty()) onBack() else page = page.substringBeforeLast('/', "") }
    // Enabled only while `up` would climb, so a system back on the start page or the main page is
    // left to handlers outside this screen.
    BackHandler(enabled = page != start && page.isNotEmpty()) { up() }
    Column(Modifier.fillMaxSize()) {
        // The back arrow shows on any subpage, the menu button only on the main page when the menu
        // is hidden, and Close always leaves. Zero insets stop the bar adding its own padding for
        // the system bars.
        TopAppBar(
            title = {
                Text(tr(when (page) { "ai" -> "AI & Models"; "devices" -> "Devices & Remote"; "devices/remote" -> "My remote machines"; else -> "Settings" }))
            },
            navigationIcon = {
                if (page.isNotEmpty()) IconButton(onClick = up) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back")) }
                else if (menuHidden) IconButton(onClick = onMenuToggle) { Icon(IconVisuals.menu(), contentDescription = tr("Menu")) }
            },
            actions = { IconButton(onClick = onBack) { Icon(Icons.Default.Close, contentDescription = tr("Close")) } },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // weight(1f) gives the body all the height under the bar. Padding comes after
        // verticalScroll, so it scrolls with the rows.
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp)) {
            // Any page name not listed here draws the main page, which changes page through the
            // `go` callback.
            when (page) {
                "ai" -> SettingsAiPage(vm, onSignIn)
                "devices" -> SettingsDevicesPage(vm) { page = "devices/remote" }
                "devices/remote" -> SettingsRemotePage(vm, onOpenTerminal)
                else -> SettingsMainPage(vm) { page = it }
            }
            Spacer(Modifier.size(24.dp))
        }
    }
}

/**
 * The main page: language and name, appearance, chat switches, links to the subpages, and backup.
 */
@Composable
private fun SettingsMainPage(vm: ChatViewModel, go: (String) -> Unit) {
    val ctx = LocalContext.current
    val s = vm.settings
    // Settings live in plain preferences; each page reads this itself, so it is drawn again after a change.
    vm.settingsVersion
    // Open flags for the name dialog and the language menu. They are MutableState objects, so the
    // helpers they are passed to can close them.
    val naming = remember { mutableStateOf(false) }
    val langOpen = remember { mutableStateOf(false) }
    // Read again each time the menu closes, after a pick.
    val chosen = remember(langOpen.value) { AppLanguage.active }
    // The empty code comes first and means "follow the phone". The other names are written in
    // their own language and are not translated.
    val langs = listOf("" to tr("Phone's language")) + LANGUAGES
    // The first card's rows come from a function that returns content, which is called here on the
    // card's ColumnScope.
    SettingsCard { SettingsColumnContent(vm, naming, langs, chosen, langOpen, ctx)(this) }
    if (naming.value) {
        // This is remembered inside the `if`, so it is dropped when the dialog closes, and each
        // opening starts again from the saved name.
        val typed = remember { mutableStateOf(s.yourName) }
        AlertDialog(
            onDismissRequest = { naming.value = false },
            title = { Text(tr("Your name")) },
            text = { SettingsNameFieldContent(typed)() },
            confirmButton = { SettingsSaveButtonContent(vm, typed, naming)() },
            dismissButton = { SettingsCancelButtonContent(naming)() },
        )
    }

    SettingsHeading("Appearance")
    SettingsCard {
        var open by remember { mutableStateOf(false) }
        Box {
            // The value shows the label of the current mode. If `Appearance.mode` matches no entry
            // in LOOKS, it falls back to "Dark".
            SettingsNavRow(rememberVectorPainter(Icons.Outlined.Palette), "Appearance", "", tr(LOOKS.firstOrNull { it.first == Appearance.mode }?.second ?: "Dark")) { open = true }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The menu is closed first, and then the mode is applied.
                for ((mode, label) in LOOKS) DropdownMenuItem(text = { Text(tr(label)) }, onClick = { open = false; Appearance.pick(ctx, mode) })
            }
        }
        SettingsDivider()
        SettingsSwitchRow(Icons.AutoMirrored.Outlined.VolumeUp, "Read replies aloud", "Reads each reply as it finishes", vm.autoSpeak) { vm.updateAutoSpeak(it) }
    }

    SettingsHeading("Chats")
    SettingsCard {
        // Each switch writes the setting and then bumps the version to redraw. Turning sync on
        // also starts a sync right away, while turning it off only stores the flag.
        SettingsSwitchRow(Icons.Outlined.Sync, "Same chats on all my devices", syncLine(vm, ctx), s.syncChats) {
            s.syncChats = it; vm.settingsVersion++
            if (it) vm.syncChats()
        }
        SettingsDivider()
        SettingsSwitchRow(Icons.Outlined.Description, "Keep a text copy of every chat", "Plain text files you can copy off the phone", s.keepTextCopies) {
            s.keepTextCopies = it; vm.settingsVersion++
        }
        SettingsDivider()
        // The launcher's result is not read. Whether the permission is granted or refused,
        // ReplyWatcher is synced again afterwards.
        val askNotify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ReplyWatcher.sync(ctx) }
        SettingsSwitchRow(Icons.Outlined.Notifications, "Browser jobs", "Tell me when an agent on my computer wants to use my browser, even with Ember closed", s.notifyReplies) {
            s.notifyReplies = it; vm.settingsVersion++
            ReplyWatcher.sync(ctx)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, and it is asked for
            // only when switching on. ReplyWatcher has already been synced with the new value by
            // this point.
            if (it && Build.VERSION.SDK_INT >= 33) askNotify.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    SettingsHeading("Connections")
    SettingsCard {
        // Both rows move to a subpage by name, through `go`.
        SettingsNavRow(R.drawable.ic_brain, "AI & Models", "ChatGPT, Ollama, offline AI, web search", "") { go("ai") }
        SettingsDivider()
        SettingsNavRow(R.drawable.ic_computer, "Devices & Remote", "Your PCs, remote machines and the Ember bridge", "") { go("devices") }
    }

    SettingsHeading("Backup")
    SettingsBackupCard(ctx)
}

/** The sync state under the sync switch. */
private fun syncLine(vm: ChatViewModel, ctx: Context): String = when {
    // The checks run in order, so a sync in progress shows even when a problem is recorded. With
    // syncedAt at 0 and sync on, the line reads "Not synced yet".
    vm.syncing -> tr("Syncing…")
    vm.syncProblem.isNotBlank() -> tr(vm.syncProblem)
    // The template is translated whole and then formatted, so the lookup matches the "%s" key.
    vm.syncedAt > 0 -> tr("Synced %s").format(stamp(ctx, vm.syncedAt))
    vm.settings.syncChats -> tr("Not synced yet")
    else -> tr("In step with your PC")
}

/** Where the settings backup is kept, copying it now, and bringing an old one back. */
@Composable
private fun SettingsBackupCard(ctx: Context) {
    // Jobs started here are tied to this card's composition and are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    var note by remember { mutableStateOf("") }
    // Read once when the card first composes, and again only after a folder has been chosen.
    var needsPlace by remember { mutableStateOf(SettingsBackup.needsPlace(ctx)) }
    var locked by remember { mutableStateOf(false) }
    // OpenDocumentTree returns null when the user backs out of the picker, and nothing happens
    // then.
    val keep = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) scope.launch {
            // File work runs on IO. The state writes after withContext run back on the
            // composition's dispatcher.
            val ok = withContext(Dispatchers.IO) { SettingsBackup.keepIn(ctx, tree) }
            needsPlace = SettingsBackup.needsPlace(ctx)
            note = if (ok) "Copied just now." else "Couldn\u2019t write the copy."
        }
    }
    val restore = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        if (tree != null) scope.launch {
            val ok = withContext(Dispatchers.IO) { SettingsBackup.restoreFrom(ctx, tree) }
            // There are three outcomes. A successful restore asks for a restart. A non-null
            // `waiting` means a backup was found but needs a key, so the unlock dialog opens with
            // no note. Anything else means no copy was found.
            note = when {
                ok -> "Brought back. Close Ember and open it again to use them."
                SettingsBackup.waiting != null -> { locked = true; "" }
                else -> "No Ember copy in that folder. Pick Documents."
            }
        }
    }
    Text(tr("Your settings and PC link are copied to a hidden folder in Documents whenever Ember opens, so reinstalling it doesn\u2019t lose them."),
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
    SettingsCard {
        if (needsPlace) {
            // This row shows only while a place is still needed. The picker opens at
            // `SettingsBackup.startAt()`.
            SettingsNavRow(R.drawable.ic_o_file, "Choose where to keep the backup", "Open Documents and tap Use this folder.", "") { keep.launch(SettingsBackup.startAt()) }
            SettingsDivider()
        }
        SettingsNavRow(rememberVectorPainter(Icons.Outlined.Backup), "Copy now", "", "") {
            scope.launch {
                val ok = withContext(Dispatchers.IO) { SettingsBackup.save(ctx) }
                note = if (ok) "Copied just now." else "Couldn\u2019t write the copy."
            }
        }
        SettingsDivider()
        SettingsNavRow(rememberVectorPainter(Icons.Outlined.Restore), "Bring them back",
            "If you used Ember on this phone before, your settings and PC link are kept in a hidden folder in Documents. Open Documents, tap Use this folder, and everything comes back.", "") {
            restore.launch(SettingsBackup.startAt())
        }
    }
    // Notes are stored in English and translated here, so each string set above must be a
    // translation key.
    if (note.isNotEmpty()) Text(tr(note), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.padding(8.dp))
    if (locked) {
        // Remembered inside the `if`, so every unlock starts with an empty key and no error.
        var key by remember { mutableStateOf("") }
        var wrong by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { locked = false },
            title = { Text(tr("Unlock your backup")) },
            text = {
                Column {
                    Text(tr("Type your backup key, or scan the export from Google Authenticator (Transfer accounts, then Export)."), fontSize = 14.sp)
                    // Any edit clears the error, so the message only describes the key that was
                    // last tried.
                    OutlinedTextField(key, { key = it; wrong = false }, singleLine = true, label = { Text(tr("Backup key")) },
                        isError = wrong, supportingText = { if (wrong) Text(tr("That key doesn't open this backup")) })
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val secret = base32(key)
                    if (secret != null && SettingsBackup.openWith(ctx, secret)) {
                        // A key that does not decode gives null and is marked wrong without
                        // calling openWith. A decoded key is marked wrong only if openWith rejects
                        // it.
                        locked = false; note = "Brought back. Close Ember and open it again to use them."
                    } else wrong = true
                }) { Text(tr("Unlock")) }
            },
            dismissButton = { TextButton(onClick = { locked = false }) { Text(tr("Cancel")) } },
        )
    }
}

/** The backup key as authenticator apps show a secret: base32, spaces and case ignored. */
private fun base32(text: String): ByteArray? {
    // Decoding works 5 bits per character and emits a byte each time 8 bits have gathered. For
    // "MY": M is 12 and Y is 24; buffer becomes 12<<5|24 = 408, bits reach 10, and (408>>2)&0xFF
    // gives 102 (0x66), leaving 2 bits unused.
    val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    // Lower case is accepted through uppercase(). Spaces, padding '=' and '-' separators are
    // removed before decoding.
    val clean = text.uppercase().filter { !it.isWhitespace() && it != '=' && it != '-' }
    // A blank key gives null rather than an empty array.
    if (clean.isEmpty()) return null
    val out = java.io.ByteArrayOutputStream()
    var buffer = 0
    var bits = 0
    for (c in clean) {
        val v = alphabet.indexOf(c)
        // A single character outside the alphabet, such as '0', '1' or '8', rejects the whole key.
        if (v < 0) return null
        buffer = (buffer shl 5) or v
        bits += 5
        // Only the low bits below `bits`+8 are read, so higher bits shifted out of the Int do not
        // matter. Bits left over at the end (fewer than 8) are dropped, so 16 characters (80 bits)
        // give 10 bytes.
        if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xFF) }
    }
    return out.toByteArray()
}

// ---- pieces shared by the settings pages ----

/** A rounded group of rows, like the cards of the "+" sheet. */
@Composable
internal fun SettingsCard(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(18.dp)).background(Appearance.card)
        .border(1.dp, Appearance.edge, RoundedCornerShape(18.dp)),
    content = content,
)

/** A small heading above a card; English in, translated here. */
@Composable
internal fun SettingsHeading(text: String) = Text(
    tr(text), modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 2.dp),
    color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
)

/** A tappable settings row: icon, title with a line under it, the current value and a chevron.
 *  [title] and [subtitle] come in English and are translated here. */
@Composable
fun SettingsNavRow(icon: Int, title: String, subtitle: String, value: String, onClick: () -> Unit) =
    SettingsNavRow(painterResource(icon), title, subtitle, value, onClick)

/**
 * This overload draws the row. The Int overload above only loads a drawable resource and calls it.
 */
@Composable
internal fun SettingsNavRow(icon: Painter, title: String, subtitle: String, value: String, onClick: () -> Unit) {
    // clickable comes before padding, so the ripple and the tap area cover the padded row.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(tr(title), fontSize = 16.sp)
            // A blank subtitle leaves no empty line, so the title centres with the icon.
            if (subtitle.isNotBlank()) Text(tr(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // The value is drawn as given, not translated, so callers pass text that is already
        // translated.
        if (value.isNotBlank()) Text(value, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, maxLines = 1, modifier = Modifier.padding(start = 8.dp))
        Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A row with a switch; the whole row toggles it. */
@Composable
internal fun SettingsSwitchRow(icon: ImageVector, title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // A row tap sends the opposite of `checked`, and the Switch sends its own new value. Neither
    // changes anything unless the caller stores it and recomposes.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(tr(title), fontSize = 16.sp)
            if (subtitle.isNotBlank()) Text(tr(subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** A thin line between the rows of a card, indented past the icons. */
@Composable
fun SettingsDivider() = HorizontalDivider(Modifier.padding(start = 50.dp), color = Appearance.line)

/** One item per language; a pick is kept and shows from the next start (Words reads it once). */
@Composable
fun SettingsLanguageMenu(langs: List<Pair<String, String>>, ctx: Context, chosen: String, open: MutableState<Boolean>) {
    // The current choice is drawn bold. A pick stores the code and closes the menu, and closing
    // the menu is what makes the main page read the active language again.
    for ((code, name) in langs) DropdownMenuItem(
        text = { Text(name, fontWeight = if (code == chosen) FontWeight.SemiBold else FontWeight.Normal) },
        onClick = { AppLanguage.pick(ctx, code); open.value = false },
    )
}
