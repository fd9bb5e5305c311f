/*
 * Chooses which screen composable to show from the route string in `screen`, checking the routes
 * in a fixed order and falling back to the chat screen for any other value. Every screen gets the
 * shared view model and the same menu callback, which acts differently on wide and narrow layouts.
 * Navigation happens by writing a new route into `screen`, often right after view model calls that
 * set up the target screen. Callbacks are remembered against the values they capture, so they keep
 * the same identity across recompositions.
 */
package com.pelnono.chat

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AppShellContent(
    wide: Boolean,
    vm: ChatViewModel,
    scope: CoroutineScope,
    drawer: DrawerState,
    goBack: () -> Unit,
    onSignIn: () -> Unit,
    screen: MutableState<String>,
) {
    // Wide layouts toggle the side menu in place; narrow ones slide the drawer open.
    val openMenu: () -> Unit = remember(wide, vm, scope, drawer) {
        {
            // `drawer.open()` is a suspending call, so it runs in a coroutine on the passed scope
            // instead of inline.
            if (wide) vm.toggleMenu() else scope.launch { drawer.open() }
        }
    }

    // The route is read once, so every branch compares the same value, and writes to `screen`
    // recompose this function.
    val route = screen.value
    if (route == Screen.SEARCH) {
        // `!wide || vm.menuHidden` always reports the menu as hidden on narrow layouts, where it
        // lives in the drawer.
        SearchScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onBack = goBack,
            onOpen = remember(vm, screen) {
                { id, messageId ->
                    vm.openChat(id, messageId)
                    // The chat is opened by id and message id before the route switches, so the
                    // chat screen shows it.
                    screen.value = Screen.CHAT
                }
            },
        )
        // Returning early keeps any other screen from being emitted in this pass.
        return
    }

    if (route == Screen.PICTURES) {
        // Picking a picture stores a forward with empty text and one attachment and leaves the
        // route unchanged.
        PicturesScreen(
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onBack = goBack,
            onPick = remember(vm) {
                { att ->
                    vm.forwardPick = Forward("", listOf(att))
                }
            }
        )
        return
    }

    if (route == Screen.BRAND) {
        // The brand comes from `vm.brandOpen`.
        BrandChatsScreen(
            vm = vm,
            brand = vm.brandOpen,
            showMenuButton = !wide || vm.menuHidden,
            onMenu = openMenu,
            onOpenChat = remember(vm, screen) {
                {
                    vm.openChat(it)
                    screen.value = Screen.CHAT
                }
            },
            onNewWith = remember(vm, screen) {
                {
                    vm.newChat()
                    // `selectModel` follows `newChat`, so the model is set after the new chat
                    // exists.
                    vm.selectModel(it)
                    screen.value = Screen.CHAT
                }
            },
            onNew = remember(screen) {
                {
                    screen.value = Screen.NEW_CHAT
                }
            },
        )
        return
    }

    if (route == Screen.NEW_CHAT) {
        NewChatScreen(
            vm = vm,
            showMenuButton = !wide || vm.menuHidden,
            onMenu = openMenu,
            onStart = remember(vm, screen) {
                {
                    vm.newChat()
                    vm.selectModel(it)
                    screen.value = Screen.CHAT
                }
            },
            onOpenSettings = remember(screen) {
                {
                    screen.value = Screen.SETTINGS
                }
            },
        )
        return
    }

    if (route == Screen.MONITOR) {
        // No back callback is passed to this screen.
        MonitorScreen(
            vm = vm,
            url = vm.pcListUrl,
            showMenuButton = !wide || vm.menuHidden,
            onMenu = openMenu,
        )
        return
    }

    if (route == Screen.TERMINAL) {
        TerminalScreen(
            vm = vm,
            showMenuButton = !wide || vm.menuHidden,
            onMenu = openMenu,
            onBack = goBack,
            onMachines = remember(vm, screen) {
                {
                    // Open Settings at the devices/remote page.
                    vm.settingsStart = "devices/remote"
                    // The start page is stored before the route changes, so Settings can open on
                    // it.
                    screen.value = Screen.SETTINGS
                }
            },
        )
        return
    }

    if (route == Screen.SETTINGS) {
        SettingsScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onBack = goBack,
            onSignIn = onSignIn,
            onOpenTerminal = remember(screen) {
                {
                    screen.value = Screen.TERMINAL
                }
            },
        )
    } else {
        // The else branch covers the chat route and any route string not matched above.
        ChatScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onOpenSettings = remember(screen) {
                {
                    screen.value = Screen.SETTINGS
                }
            },
            onOpenSearch = remember(vm, openMenu) {
                {
                    // Search opens as part of the chat screen's state, not as a route change.
                    vm.searchOpen = true
                    // On wide layouts openMenu toggles, so it is called only when the menu is hidden;
                    // on narrow layouts it opens the drawer.
                    if (!wide || vm.menuHidden) openMenu()
                }
            },
        )
    }
}
