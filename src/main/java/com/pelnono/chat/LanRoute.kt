package com.pelnono.chat

/**
 * The route to the active PC: straight over the local network when the PC entry is an address,
 * else through the bridge (ProviderSettings.baseForPc). Nothing about the route is cached between
 * requests, so switching PCs has nothing to drop.
 */
object LanRoute {
    fun forget() {}
}
