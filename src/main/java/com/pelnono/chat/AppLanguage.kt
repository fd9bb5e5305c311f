package com.pelnono.chat

import android.content.Context

/** The language the app's words are shown in: a code such as "fr", or "" for the phone's own.
 *  Words reads it once per process, so [load] runs before anything is shown. */
object AppLanguage {
    var active = ""
        private set

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("appearance", Context.MODE_PRIVATE)

    fun load(ctx: Context) {
        active = prefs(ctx).getString("language", "") ?: ""
    }

    /** Keeps the choice; it shows from the next start of the app. */
    fun pick(ctx: Context, code: String) {
        active = code
        prefs(ctx).edit().putString("language", code).apply()
    }
}
