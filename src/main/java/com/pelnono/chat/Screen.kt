package com.pelnono.chat

/** The screen id strings (route names), in one place. */
internal object Screen {
    /**
     * Each value must be unique; two equal strings would make two screens one route.
     */
    const val CHAT = "chat"
    const val NEW_CHAT = "new-chat"
    const val PICTURES = "pictures"
    const val MONITOR = "monitor"
    const val SEARCH = "search"
    const val BRAND = "brand"
    const val TERMINAL = "terminal"
    const val SETTINGS = "settings"
}
