/*
 * Builds the outer layout around a route string kept in saveable state. At 720dp and wider, a
 * fixed 300dp SideMenu sits beside the content; below that, the same SideMenu lives in a modal
 * drawer. SideMenu reads chats, pins, search hits and linked PCs from the ChatViewModel. It
 * reports choices back through go and openChat, which set the route and close the drawer when
 * narrow. SideChatRow adds each chat's own menu with its rename and delete dialogs. While
 * vm.forwardPick is set, a forward dialog is drawn over everything.
 */
package com.pelnono.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch

/**
 * The app shell: the route state, the side menu (a drawer when narrow, a panel when wide, hidden
 * there by vm.menuHidden), back navigation and the forward picker, around [AppShellContent].
 */
internal class MainActivityContent(private val activity: MainActivity) {
    /**
     * The activity is used here only by onSignIn, which hands it to vm.signIn.
     */
    @Composable
    operator fun invoke() {
        // The activity's own ViewModel store, so MainActivity and the screens share one model.
        val vm: ChatViewModel = viewModel()
        // rememberSaveable keeps the route across configuration changes; routes are plain strings,
        // as go's String parameter shows.
        val screen = rememberSaveable { mutableStateOf(Screen.CHAT) }
        val drawer = rememberDrawerState(DrawerValue.Closed)
        // Needed because drawer.close is a suspend call and the click callbacks are not.
        val scope = rememberCoroutineScope()
        // Keyed on the state object, so the same lambda survives recompositions and children are
        // not handed a new one each time.
        val goBack = remember(screen) { { screen.value = Screen.CHAT } }
        val onSignIn = remember(vm) { { vm.signIn(activity) } }
        // Back closes an open drawer first, then leaves any screen for the chat.
        BackHandler(enabled = drawer.isOpen) { scope.launch { drawer.close() } }
        // The two handlers' enabled conditions never hold together. On the chat screen with the
        // drawer closed, neither is on and back goes to the system.
        BackHandler(enabled = !drawer.isOpen && screen.value != Screen.CHAT) { goBack() }

        // The sheet gives the text and icons that set no colour of their own theirs: light on the dark and grey
        // sheets, the black they always had in the light look.
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background,
            contentColor = if (Appearance.dark) MaterialTheme.colorScheme.onBackground else Color.Black) {
            // maxWidth is measured inside the safe-drawing padding, so system bars and cutouts
            // don't count toward the 720dp test.
            BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
                // Example: a 411dp-wide phone gets the drawer, and an 800dp-wide landscape tablet
                // gets the fixed panel.
                val wide = maxWidth >= 720.dp
                // Every side-menu choice goes through here. Only the narrow layout closes the
                // drawer, since the wide panel stays put.
                val go: (String) -> Unit = { route ->
                    screen.value = route
                    if (!wide) scope.launch { drawer.close() }
                }
                // Passes both values to vm.openChat unchanged, then switches the route to CHAT.
                val openChat: (String, String?) -> Unit = { id, at -> vm.openChat(id, at); go(Screen.CHAT) }
                if (wide) {
                    Row(Modifier.fillMaxSize()) {
                        // With menuHidden set, neither the panel nor its divider is composed, and
                        // the content takes the whole Row.
                        if (!vm.menuHidden) {
                            Box(Modifier.width(300.dp).fillMaxHeight().testTag("sideMenu")) {
                                // wide = true is what makes SideMenu show the hide-menu button in
                                // its header.
                                SideMenu(vm, screen.value, true, go, openChat)
                            }
                            VerticalDivider(color = Appearance.line)
                        }
                        // weight(1f) gives the content all the width left over after the 300dp
                        // panel and the divider, or all of it when the panel is hidden.
                        Box(Modifier.weight(1f).fillMaxHeight()) {
                            // The same call is made in both layouts; wide is passed along so
                            // AppShellContent can adapt.
                            AppShellContent(wide, vm, scope, drawer, goBack, onSignIn, screen)
                        }
                    }
                } else {
                    // The drawer holds the same SideMenu with wide = false, so its header has no
                    // hide button.
                    ModalNavigationDrawer(
                        drawerState = drawer,
                        drawerContent = {
                            ModalDrawerSheet(Modifier.width(300.dp).testTag("sideMenu")) {
                                SideMenu(vm, screen.value, false, go, openChat)
                            }
                        },
                    ) {
                        AppShellContent(wide, vm, scope, drawer, goBack, onSignIn, screen)
                    }
                }
            }
        }

        // A message or picture picked for forwarding (from a chat or My pictures): choose the chat,
        // then it lands there (ChatScreen puts it into the input).
        val pick = vm.forwardPick
        // onChat sets landing before clearing forwardPick and opening the chat. Clearing
        // forwardPick is what removes the dialog on the next composition.
        if (pick != null) ForwardDialog(
            vm,
            onChat = { id ->
                vm.landing = pick
                vm.forwardPick = null
                vm.openChat(id)
                screen.value = Screen.CHAT
            },
            onClose = { vm.forwardPick = null },
            title = tr("Forward to a chat"),
        )
    }
}

/** The side menu: new chat, search, the workspace, linked computers, pinned chats and the chats
 *  grouped by brand. */
@Composable
private fun SideMenu(vm: ChatViewModel, current: String, wide: Boolean, onGo: (String) -> Unit, onOpenChat: (String, String?) -> Unit) {
    // Archive, pin, fold and hide settings are not observable; this counter is.
    vm.archiveVersion
    // Reading these values subscribes SideMenu, so bumping either one recomposes the whole menu.
    vm.settingsVersion
    val chats = vm.visibleChats()
    val pinnedIds = vm.pinned()
    // A pinned chat shows only if its count is above 0. Because groups also leave out every pinned
    // id, a pinned chat with count 0 appears in neither list.
    val pinned = chats.filter { it.id in pinnedIds && it.count > 0 }
    // groupChats yields brand and chat-list pairs, which are destructured further down.
    val groups = groupChats(chats.filter { it.id !in pinnedIds })
    val pcs = vm.settings.pcsShown()
    // Groups whose hidden chats are shown for the moment.
    val showingAll = remember { mutableStateListOf<String>() }
    // Each item key is prefixed by its kind ("hit:", "pc:", "pin:", "g:", "more:"). The same chat
    // can then appear as a hit, a pin and a group row without clashing; group rows use the bare
    // id.
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        item(key = "top") {
            Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(painterResource(R.drawable.ic_flame), null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                Text("Ember", Modifier.weight(1f), fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                // Only the wide panel can hide itself; the drawer version leaves this button out.
                if (wide) IconButton(onClick = { vm.toggleMenu() }) {
                    Icon(IconVisuals.menu(), contentDescription = tr("Hide the menu"))
                }
            }
        }
        item(key = "new") { SideAction(R.drawable.ic_write, tr("New chat"), current == Screen.NEW_CHAT) { onGo(Screen.NEW_CHAT) } }
        // Highlighted while search is open. Toggling it off here keeps the query, whereas the
        // field's close icon clears it.
        item(key = "search") { SideAction(R.drawable.ic_search, tr("Search all chats"), vm.searchOpen) { vm.searchOpen = !vm.searchOpen } }
        if (vm.searchOpen) {
            item(key = "find") {
                OutlinedTextField(
                    value = vm.searchQuery, onValueChange = { vm.updateSearch(it) },
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag("sideSearch"), singleLine = true,
                    placeholder = { Text(tr("Search your chats"), maxLines = 1) },
                    trailingIcon = {
                        IconButton(onClick = { vm.updateSearch(""); vm.searchOpen = false }) {
                            // This icon both empties the query through updateSearch and closes the
                            // search box.
                            Icon(painterResource(R.drawable.ic_o_search), contentDescription = tr("Close search"))
                        }
                    },
                    shape = RoundedCornerShape(24.dp), colors = findBoxColors(),
                )
            }
            // While searching, only the progress note shows. "No matches" needs a non-blank query
            // and no hits. The hit rows follow either note.
            if (vm.searching) item(key = "searching") { SideNote(tr("Searching…")) }
            else if (vm.searchQuery.isNotBlank() && vm.chatHits.isEmpty()) item(key = "none") { SideNote(tr("No matches.")) }
            // Hits open with null as openChat's second argument, and their sub line shows the
            // hit's count.
            items(vm.chatHits, key = { "hit:" + it.id }) { hit ->
                SideAction(R.drawable.ic_chat, hit.title, false, sub = "${hit.count}") { onOpenChat(hit.id, null) }
            }
            // Leaves the side menu for the SEARCH screen. On a narrow layout this also closes the
            // drawer.
            item(key = "full") { TextButton(onClick = { onGo(Screen.SEARCH) }) { Text(tr("Open the full list")) } }
        }
        item(key = "work") { SideMenuWorkspaceItem(vm, onGo, current) }

        item(key = "pcs") { SideHeading(tr("Linked computers")) }
        if (pcs.isEmpty()) item(key = "nopc") { SideNote(tr("None linked yet")) }
        // A blank name falls back to the URL. The row is selected only on the MONITOR screen, and
        // only for the PC whose URL vm.pcListUrl holds.
        items(pcs, key = { "pc:" + it.url }) { pc ->
            SideAction(R.drawable.ic_o_computer, pc.name.ifBlank { pc.url }, current == Screen.MONITOR && vm.pcListUrl == pc.url, sub = pc.kind) {
                // Set before onGo, so the selection and the monitor route change together.
                vm.pcListUrl = pc.url
                onGo(Screen.MONITOR)
            }
        }

        if (pinned.isNotEmpty()) {
            item(key = "pinned") { SideHeading(tr("Pinned")) }
            // Pinned rows get no move callback and index 0 of size 0, so Up and Down never show
            // for them.
            items(pinned, key = { "pin:" + it.id }) { c -> SideChatRow(vm, c, true, onOpenChat, null, 0, 0) }
        }
        item(key = "recents") {
            // The Recents heading is tappable and opens the BRAND screen with ALL_CHATS as the
            // open brand.
            SideHeading(tr("Recents")) { vm.brandOpen = ALL_CHATS; onGo(Screen.BRAND) }
        }
        if (groups.isEmpty()) item(key = "nochats") { SideNote(tr("No chats yet.")) }
        groups.forEach { (brand, list) ->
            val folded = vm.groupFolded(brand)
            // A folded group composes only its heading and skips the rows and the Show All button
            // below.
            item(key = "g:$brand") { SideMenuBrandHeading(brand, vm, folded, onGo) }
            if (!folded) {
                // This full ordered list, hidden chats included, is what the row indices and sizes
                // refer to.
                val ordered = vm.inYourOrder(brand, list) { it.id }
                val move = BrandReorder(ordered, vm, brand)
                val all = brand in showingAll
                // Counted over the whole group, so the button names how many are hidden. Example:
                // 3 hidden out of 8 gives "Show All 3".
                val hidden = ordered.count { vm.sideHidden(it.id) }
                // Indices come from the full list, so Up and Down also step past hidden
                // neighbours. Example: with order [a, h, b] and h hidden, b sits at index 2, and
                // Up moves it to index 1.
                items(ordered.filter { all || !vm.sideHidden(it.id) }, key = { it.id }) { c ->
                    SideChatRow(vm, c, false, onOpenChat, move, ordered.indexOf(c), ordered.size)
                }
                if (hidden > 0) item(key = "more:$brand") {
                    // The same button switches between Show All and Show Less by adding or
                    // removing the brand in showingAll.
                    TextButton(onClick = { if (all) showingAll.remove(brand) else showingAll.add(brand) }) {
                        Text(if (all) tr("Show Less") else tr("Show All %s").format(hidden), fontSize = 13.sp)
                    }
                }
            }
        }
        // Leaves 24dp of blank space after the last item at the bottom of the list.
        item(key = "end") { Spacer(Modifier.size(24.dp)) }
    }
}

/**
 * With onClick, the heading becomes tappable. The outer 14dp/4dp padding sits before the clip and
 * clickable and stays outside the ripple; the inner 8dp/4dp padding is inside it.
 */
@Composable
private fun SideHeading(text: String, onClick: (() -> Unit)? = null) {
    Text(
        text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 4.dp).clip(RoundedCornerShape(8.dp))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(horizontal = 8.dp, vertical = 4.dp),
    )
}

@Composable
private fun SideNote(text: String) {
    Text(text, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
}

/** One tappable side-menu line with an icon, a label and an optional [sub] line. */
@Composable
private fun SideAction(icon: Int, label: String, selected: Boolean, sub: String = "", onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the selected tint and the ripple take
    // the 12dp rounded shape.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 1.dp).clip(RoundedCornerShape(12.dp))
            .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp)
            if (sub.isNotBlank()) Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A chat in the side menu with its ⋮ menu: pin, rename, move up/down in its group ([move] with
 * the chat at [index] of [size]; null for pinned chats), hide from the side menu or show it again,
 * archive and delete.
 */
@Composable
private fun SideChatRow(
    vm: ChatViewModel, c: ChatSummary, isPinned: Boolean, onOpenChat: (String, String?) -> Unit,
    move: ((Int, Int) -> Unit)?, index: Int, size: Int,
) {
    // These flags are keyed by chat id, so a row that is reused for another chat starts with its
    // menu and dialogs closed.
    var open by remember(c.id) { mutableStateOf(false) }
    var renaming by remember(c.id) { mutableStateOf(false) }
    var deleting by remember(c.id) { mutableStateOf(false) }
    val hidden = vm.sideHidden(c.id)
    // Remembered on the callback and the chat, so ChatListRow gets the same click action until one
    // of them changes.
    val openIt = remember(onOpenChat, c) { OpenChatAction(onOpenChat, c) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) {
            // The row's own show control and the menu's Hide item both call toggleSide on this
            // chat.
            ChatListRow(vm, title = c.title, time = c.updatedAt, hidden = hidden, onShow = { vm.toggleSide(c.id) }, onClick = openIt)
        }
        Box {
            IconButton(onClick = { open = true }, modifier = Modifier.testTag("chatMenu:" + c.id)) {
                Icon(painterResource(R.drawable.ic_more), contentDescription = tr("More"))
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = MaterialTheme.colorScheme.surface) {
                // Every item closes the menu before it acts, so a dialog it opens is not drawn
                // under an open dropdown.
                DropdownMenuItem(text = { Text(tr(if (isPinned) "Unpin" else "Pin")) }, onClick = { open = false; TogglePinAction(vm, c)() },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_o_pin), null) })
                DropdownMenuItem(text = { Text(tr("Rename")) }, onClick = { open = false; renaming = true },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_write), null) })
                // Up shows except at the first index and Down except at the last. Example: at
                // index 0 of 3, only Down appears.
                if (move != null && index > 0) DropdownMenuItem(text = { Text(tr("Up")) }, onClick = { open = false; move(index, index - 1) })
                if (move != null && index < size - 1) DropdownMenuItem(text = { Text(tr("Down")) }, onClick = { open = false; move(index, index + 1) })
                DropdownMenuItem(text = { Text(if (hidden) tr("Show it in the side panel again") else tr("Hide")) }, onClick = { open = false; vm.toggleSide(c.id) },
                    leadingIcon = { Icon(painterResource(R.drawable.ic_eye_off), null) })
                // Archiving happens at once, while Delete first opens a confirmation dialog.
                DropdownMenuItem(text = { Text(tr("Archive")) }, onClick = { open = false; vm.archive(c.id, true) })
                DropdownMenuItem(text = { Text(tr("Delete")) }, onClick = { open = false; deleting = true })
            }
        }
    }
    if (renaming) {
        // This state lives inside the if block, so each time the dialog opens again it starts from
        // the chat's current title.
        var typed by remember(c.id) { mutableStateOf(c.title) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            confirmButton = { TextButton(onClick = { renaming = false; RenameChatAction(vm, c)(typed) }, enabled = typed.isNotBlank()) { Text(tr("Rename")) } },
            dismissButton = { TextButton(onClick = { renaming = false }) { Text(tr("Cancel")) } },
            title = { Text(tr("Rename this chat")) },
            text = { OutlinedTextField(value = typed, onValueChange = { typed = it }, singleLine = true, modifier = Modifier.testTag("renameField")) },
        )
    }
    // The chat is deleted only from the confirm button; dismissing or cancelling leaves it.
    if (deleting) AlertDialog(
        onDismissRequest = { deleting = false },
        confirmButton = { TextButton(onClick = { deleting = false; vm.deleteChat(c.id) }) { Text(tr("Delete")) } },
        dismissButton = { TextButton(onClick = { deleting = false }) { Text(tr("Cancel")) } },
        title = { Text(tr("Delete this chat?")) },
        text = { Text(c.title) },
    )
}
