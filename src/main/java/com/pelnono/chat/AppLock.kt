package com.pelnono.chat

import android.content.Context
import android.util.Base64

/** The app-lock secret (the one behind the authenticator codes), kept on this device only; the
 *  settings backup is sealed with it. */
object AppLock {
    // SettingsBackup leaves this prefs file out of every backup.
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("app_lock", Context.MODE_PRIVATE)

    /** Whether the lock was opened in this run of the app. */
    @Volatile var unlocked = false

    fun keep(ctx: Context, secret: ByteArray) {
        prefs(ctx).edit().putString("secret", Base64.encodeToString(secret, Base64.NO_WRAP)).apply()
    }

    /** The kept secret, or null when no lock is set. */
    fun secret(ctx: Context): ByteArray? =
        prefs(ctx).getString("secret", null)?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
}
