package com.pelnono.chat

import android.app.NotificationManager
import android.content.Context

object Notify {
    /** Takes down the notification posted under [key] (such as "chat:<id>"), once it is seen.
     *  Notifications use the key's hash as their id, as ReplyWatcher does with job ids. */
    fun seen(ctx: Context, key: String) {
        runCatching { ctx.getSystemService(NotificationManager::class.java)?.cancel(key.hashCode()) }
    }
}
