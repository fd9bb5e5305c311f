/*
 * Renders a page that lists one group's chats, along with a shared overflow menu for a single
 * chat. BrandChatsScreen takes the view model's chat list and filters it by page, find text and
 * message count. It sorts the result newest first and splits it into active and archived lists,
 * which feed a LazyColumn of ChatListRow entries. Both composables read vm.archiveVersion because
 * isArchived is a plain call that Compose cannot observe. ChatMenu keeps its own menu, rename,
 * confirmation and gallery flags, keyed by the chat key. Archiving goes through a confirmation
 * dialog, but unarchiving happens at once.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This value is both the page title and a mode switch. On this page the group filter is off,
 * active chats are limited to the last week, the title icon is hidden and New chat starts a plain
 * chat.
 */
const val ALL_CHATS = "Recent Chats"

/** Find-box colors: a filled surfaceVariant field with no visible outline. */
@Composable fun findBoxColors() = OutlinedTextFieldDefaults.colors(
    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
    unfocusedBorderColor = Color.Transparent,
    focusedBorderColor = Color.Transparent
)

/** Outlined "new chat" button: primary-colored outline over the page background. */
@Composable fun NewChatButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit
) = OutlinedButton(
    onClick = onClick,
    modifier = modifier,
    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
    colors = ButtonDefaults.outlinedButtonColors(
        containerColor = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onSurface
    ),
    content = content
)

/** One group's chats, newest first, with a find box; archived chats sit behind a
 *  toggle at the end. [onNewWith] starts a new chat on a given model, [onNew] a
 *  plain new one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrandChatsScreen(vm: ChatViewModel, brand: String, showMenuButton: Boolean, onMenu: () -> Unit, onOpenChat: (String) -> Unit, onNewWith: (ModelChoice) -> Unit = {}, onNew: () -> Unit = {}) {
    // Both reset when the brand changes.
    var find by rememberSaveable(brand) { mutableStateOf("") }
    // The archived section starts collapsed on every page. Because the state is kept with
    // rememberSaveable, it also survives configuration changes.
    var showArchived by rememberSaveable(brand) { mutableStateOf(false) }
    // Read so the active/archived split below recomputes when the archive state changes.
    vm.archiveVersion
    // Empty chats (count 0) never appear. A mixed chat belongs only to the "Mixed Chats" page,
    // never to the page for its model's brand. The find text is a case-insensitive substring match
    // on the title, and whitespace-only text matches everything. For example, a find text of
    // "plan" keeps "Trip Plan" and "planning".
    val all = vm.chatList
        .filter { it.count > 0 }
        .filter { brand == ALL_CHATS || (if (it.mixed) "Mixed Chats" else chatBrand(it.model)) == brand }
        .filter { find.isBlank() || it.title.contains(find, ignoreCase = true) }
        .sortedByDescending { it.updatedAt }
    // Only the Recent Chats page hides chats older than a week.
    val weekAgo = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
    // The one-week cutoff applies only to active chats. On the Recent Chats page, an unarchived
    // chat last updated eight days ago disappears entirely. An archived chat of the same age still
    // shows in the archived section.
    val active = all
        .filterNot { vm.isArchived(it.id) }
        .filter { brand != ALL_CHATS || it.updatedAt >= weekAgo }
    // This list is built from the same filtered list, so it honours the find text and page filter
    // but not the week cutoff.
    val archived = all.filter { vm.isArchived(it.id) }

    Column(Modifier.fillMaxSize()) {
        // Title row: a brand icon followed by the page name.
        TopAppBar(title = { Row(verticalAlignment = Alignment.CenterVertically) {
            // The Recent Chats page has no single brand to badge.
            if (brand != ALL_CHATS) {
                // The icon has no content description because the brand name is shown right beside
                // it.
                Icon(painterResource(brandIcon(brand)), contentDescription = null, modifier = Modifier.size(22.dp), tint = brandTint(brand))
                Spacer(Modifier.width(10.dp))
            }
            // One line, ellipsized when it doesn't fit.
            Text(brand, maxLines = 1, overflow = TextOverflow.Ellipsis)
        } },
            navigationIcon = { if (showMenuButton) IconButton(onClick = onMenu) { Icon(painterResource(R.drawable.ic_side), contentDescription = "Menu") } },
            windowInsets = WindowInsets(0, 0, 0, 0),
            // Same background as the list below it.
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background))
        // Each keystroke updates find, which recomputes all three lists on the next recomposition.
        // The clear button appears only while the text is non-empty.
        OutlinedTextField(value = find, onValueChange = { find = it }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), singleLine = true,
            placeholder = { Text("Search chats", maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingIcon = { Icon(painterResource(R.drawable.ic_search), contentDescription = null) },
            trailingIcon = { if (find.isNotEmpty()) IconButton(onClick = { find = "" }) { Icon(painterResource(R.drawable.ic_close), contentDescription = "Clear search") } },
            shape = RoundedCornerShape(24.dp), colors = findBoxColors())
        // The Ollama pages list their models to start a new chat on; other pages
        // get a single New chat button instead.
        val starters = when (brand) {
            "Ollama Remote" -> vm.modelChoices().filter { it.provider != Provider.LOCAL && chatBrand(it.model) == brand }
            "Ollama Mobile" -> vm.modelChoices().filter { it.provider == Provider.LOCAL }
            else -> emptyList()
        }
        // New chat reuses the model of the newest chat here when it is one of this
        // brand's models, else the brand's first model; the Recent Chats and Mixed
        // Chats pages start a plain new chat.
        if (starters.isEmpty()) {
            // The remember keys include `all`, so the callback is rebuilt whenever the filtered
            // list changes. Because `all` already reflects the find text, "newest chat" means the
            // newest chat that matches the search.
            val newChat = remember(vm, brand, all, onNewWith, onNew) { fun() {
                val choices = vm.modelChoices().filter { chatBrand(it.model) == brand }
                // The newest chat's model is used if it is among this brand's choices; otherwise
                // the brand's first choice is used. With no chats, the first choice is used as
                // well. Example: newest chat on "m2" with choices [m1, m2] gives m2, while newest
                // on "m9" gives m1.
                val remembered = all.firstOrNull()?.model?.let { model -> choices.firstOrNull { it.model == model } ?: choices.firstOrNull() } ?: choices.firstOrNull()
                // The page check comes after the lookup. So Recent Chats and Mixed Chats always
                // call onNew, even when a model matched.
                if (remembered != null && brand != ALL_CHATS && brand != "Mixed Chats") onNewWith(remembered) else onNew()
            } }
            // The button sits above the list and is shown only when there are no per-model starter
            // rows.
            NewChatButton(newChat, Modifier.padding(start = 12.dp, top = 4.dp, bottom = 4.dp)) {
                Icon(painterResource(R.drawable.ic_plus), contentDescription = null); Spacer(Modifier.width(8.dp))
                Text("New chat", maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Each listed model starts a new chat on that model.
        if (starters.isNotEmpty()) {
            // Section header for the per-model starter rows shown on the two Ollama pages.
            Text("New chat", modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            // Each row calls onNewWith with its own model directly, skipping the newest-chat
            // lookup that the single button uses.
            for (c in starters) Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp)
                .clip(RoundedCornerShape(12.dp)).clickable { onNewWith(c) }
                .padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each starter row reuses the page's brand icon and tint, not one per model.
                Icon(painterResource(brandIcon(brand)), contentDescription = null, modifier = Modifier.size(20.dp), tint = brandTint(brand))
                Spacer(Modifier.width(12.dp))
                // Shown by agent name, without the "ollama/" prefix.
                Text(agentName(c.model.removePrefix("ollama/")), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp)
            }
        }
        // This shows only when there is nothing at all to display. On an Ollama page with at least
        // one model, it never appears, even with no chats.
        if (active.isEmpty() && archived.isEmpty() && starters.isEmpty()) Text("No chats here yet.", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        // weight(1f) lets the list fill the height left below the header items, so only the list
        // scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // Items are keyed by chat id, so rows keep their state when the order changes as chats
            // are updated.
            items(active, key = { it.id }) { chat ->
                ChatListRow(vm, title = chat.title, time = chat.updatedAt, note = chat.model.orEmpty(), onClick = { onOpenChat(chat.id) })
            }
            if (archived.isNotEmpty()) {
                // The toggle has a fixed key so its position stays stable when the active list
                // changes.
                item(key = "archived-head") {
                    TextButton(onClick = { showArchived = !showArchived }) { Text(if (showArchived) "Hide archived" else "Show archived") }
                }
                // The "a:" prefix keeps archived keys distinct from active chat ids and from the
                // header key.
                if (showArchived) items(archived, key = { "a:" + it.id }) { chat ->
                    ChatListRow(vm, title = chat.title, time = chat.updatedAt, note = chat.model.orEmpty(), onClick = { onOpenChat(chat.id) })
                }
            }
        }
    }
}

/**
 * A chat row: the title on up to two lines, plus an optional subtitle. With hidden set, a trailing
 * eye-off icon calls onShow through its own click target instead of onClick.
 */
@Composable
internal fun ChatListRow(vm: ChatViewModel, title: String, time: Long, note: String = "", hidden: Boolean = false, onShow: () -> Unit = {}, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(vertical = 2.dp)
        .clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant.copy(0.35f)).clickable(onClick = onClick).padding(12.dp),
    verticalAlignment = Alignment.CenterVertically) {
    // weight(1f) lets the text column take the remaining width, leaving space for the optional
    // trailing icon.
    Column(Modifier.weight(1f)) {
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The subtitle joins the formatted time and the note with " · ", skipping whichever is
        // missing. For example, time 0 and note "m" gives "m", both present gives "stamp · m", and
        // neither gives no subtitle line.
        val sub = buildString { if (time > 0) append(stamp(vm.getApplication<android.app.Application>(), time)); if (note.isNotEmpty()) { if (isNotEmpty()) append(" · "); append(note) } }
        if (sub.isNotEmpty()) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    // The icon is clipped before being made clickable, so the ripple follows the rounded shape.
    // The 6 dp padding around the 18 dp glyph enlarges the touch area.
    if (hidden) Icon(painterResource(R.drawable.ic_eye_off), contentDescription = "Show it in the side panel again", modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable(onClick = onShow).padding(6.dp).size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * Shared ⋮ menu for a chat: rename (when [onRename] != null), [gallery] (when
 * given), "Continue in another chat" (when [onContinueElsewhere] != null), then
 * archive with a confirmation -- always the last item.
 */
@Composable
internal fun ChatMenu(
    vm: ChatViewModel,
    key: String,
    name: String,
    onRename: ((String) -> Unit)?,
    onContinueElsewhere: (() -> Unit)? = null,
    gallery: (@Composable (close: () -> Unit) -> Unit)? = null,
    onArchived: () -> Unit
) {
    // Read so `archived` below is re-read when the archive state changes.
    vm.archiveVersion
    // Every flag is keyed on key, so a different chat starts with all dialogs and menus closed.
    var showGallery by remember(key) { mutableStateOf(false) }
    // The gallery is composed outside the dropdown, so it stays visible after the menu closes. The
    // close lambda it receives clears the flag.
    if (showGallery && gallery != null) gallery { showGallery = false }
    // This is read after archiveVersion so the label and the action below match the current
    // archive state.
    val archived = vm.isArchived(key)
    var open by remember(key) { mutableStateOf(false) }
    var asking by remember(key) { mutableStateOf(false) }
    var renaming by remember(key) { mutableStateOf(false) }
        // The Box anchors the dropdown to the icon button's position.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(onClick = { open = true }) { Icon(painterResource(R.drawable.ic_more), contentDescription = "More") }
            // Every item closes the menu before acting, so the menu never stays open over a
            // dialog.
            DropdownMenu(expanded = open, onDismissRequest = { open = false },
                containerColor = MaterialTheme.colorScheme.surface) {
                if (onRename != null) DropdownMenuItem(text = { Text("Rename") }, onClick = { open = false; renaming = true },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_edit), contentDescription = null) })
                if (gallery != null) DropdownMenuItem(text = { Text("Model gallery") }, onClick = { open = false; showGallery = true },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_image), contentDescription = null) })
                if (onContinueElsewhere != null) DropdownMenuItem(text = { Text("Continue in another chat") }, onClick = { open = false; onContinueElsewhere() },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_fork), contentDescription = null) })
                // Unarchive applies immediately, while Archive only opens the confirmation dialog.
                // This entry is always present, whatever optional items are shown.
                DropdownMenuItem(text = { Text(if (archived) "Unarchive" else "Archive") }, onClick = {
                    open = false; if (archived) vm.archive(key, false) else asking = true },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_archive), contentDescription = null) })
            }
        }
    // typed is remembered inside this branch, so it is dropped when the dialog closes. Reopening
    // starts again from name. Confirm stays disabled for blank input, and the text is passed on
    // untrimmed.
    if (renaming && onRename != null) { var typed by remember(key) { mutableStateOf(name) }
        AlertDialog(onDismissRequest = { renaming = false }, confirmButton = { TextButton(onClick = { renaming = false; onRename(typed) }, enabled = typed.isNotBlank()) { Text("Rename") } },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text("Cancel") } }, title = { Text("Rename chat") },
            text = { OutlinedTextField(value = typed, onValueChange = { typed = it }, singleLine = true) }) }
    if (asking) {
        // The chat is archived before onArchived runs, so the caller acts on a state where the
        // chat is already archived.
        AlertDialog(onDismissRequest = { asking = false }, confirmButton = { TextButton(onClick = { asking = false; vm.archive(key, true); onArchived() }) { Text("Archive") } },
            dismissButton = { TextButton(onClick = { asking = false }) { Text("Cancel") } },
            title = { Text("Archive this chat?") }, text = { Text("You can unarchive it later.") })
    }
}
