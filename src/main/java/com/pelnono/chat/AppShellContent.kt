package com.pelnono.chat

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun AppShellContent(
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
            if (wide) vm.toggleMenu() else scope.launch { drawer.open() }
        }
    }

    val route = screen.value
    // On narrow layouts menuHidden is always true because the drawer stands in for the side menu;
    // only wide layouts follow vm.menuHidden.
    if (route == "search") {
        SearchScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onBack = goBack,
            onOpen = remember(vm, screen) {
                { id, messageId ->
                    vm.openChat(id, messageId)
                    screen.value = "chat"
                }
            },
        )
        // Each branch returns so exactly one screen is composed per route.
        return
    }

    if (route == "pictures") {
        PicturesScreen(
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onBack = goBack,
            onPick = remember(vm) {
                { att ->
                    vm.setForwardPick(Forward("", listOf(att)))
                }
            }
        )
        return
    }

    if (route == "brand") {
        BrandChatsScreen(
            vm = vm,
            brand = vm.brandOpen,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onOpen = remember(vm, screen) {
                {
                    vm.openChat(it)
                    screen.value = "chat"
                }
            },
            onChoose = remember(vm, screen) {
                {
                    vm.newChat()
                    vm.selectModel(it)
                    screen.value = "chat"
                }
            },
            onNewChat = remember(screen) {
                {
                    screen.value = "new-chat"
                }
            },
        )
        return
    }

    if (route == "new-chat") {
        NewChatScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onChoose = remember(vm, screen) {
                {
                    vm.newChat()
                    vm.selectModel(it)
                    screen.value = "chat"
                }
            },
            onSettings = remember(screen) {
                {
                    screen.value = "settings"
                }
            },
        )
        return
    }

    if (route == "monitor") {
        MonitorScreen(
            vm = vm,
            listenUrl = vm.pcListUrl,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
        )
        return
    }

    if (route == "terminal") {
        TerminalScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onBack = goBack,
            onSettings = remember(vm, screen) {
                {
                    // Open Settings at the devices/remote page.
                    vm.setSettingsStart("devices/remote")
                    // The start page is set before the route changes, so it is already in place
                    // when Settings first composes.
                    screen.value = "settings"
                }
            },
        )
        return
    }

    if (route == "settings") {
        SettingsScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onBack = goBack,
            onSignIn = onSignIn,
            onOpenTerminal = remember(screen) {
                {
                    screen.value = "terminal"
                }
            },
        )
    } else {
        // Every route not matched above, including "chat" and any unknown value, falls through to
        // the chat screen.
        ChatScreen(
            vm = vm,
            menuHidden = !wide || vm.menuHidden,
            onMenuToggle = openMenu,
            onOpenSettings = remember(screen) {
                {
                    screen.value = "settings"
                }
            },
            onOpenSearch = remember(vm, openMenu) {
                {
                    vm.setSearchOpen(true)
                    // On wide layouts openMenu toggles, so opening search hides a menu that is
                    // already shown; on narrow layouts it opens the drawer.
                    openMenu()
                }
            },
        )
    }
}
