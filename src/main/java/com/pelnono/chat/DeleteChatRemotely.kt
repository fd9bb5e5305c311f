package com.pelnono.chat

import android.app.Application
import java.net.HttpURLConnection
import java.net.URL

/** Deletes the PC's synced copy of a chat, so the next sync doesn't bring it back. Only with
 *  sync on; failures are left to the next sync. */
fun deleteChatRemotely(app: Application, id: String) {
    val s = ProviderSettings(app)
    if (!s.syncChats || s.desktopBase().isBlank()) return
    runCatching {
        val c = URL(s.desktopBase() + "/ember/chats/" + id).openConnection() as HttpURLConnection
        c.requestMethod = "DELETE"
        c.connectTimeout = 15000
        c.readTimeout = 20000
        c.setRequestProperty("Authorization", "Bearer " + s.desktopKey())
        c.emberDevice(s)
        c.responseCode
    }
}
