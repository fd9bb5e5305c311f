package com.pelnono.chat

/**
 * The route to the active PC: by its PC ID through the bridge (ProviderSettings.baseForPc).
 * Nothing about the route is cached between requests, so switching PCs has nothing to drop.
 */
object LanRoute {
    fun forget() {}
}
