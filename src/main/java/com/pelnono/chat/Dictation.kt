package com.pelnono.chat

import android.content.Context
import android.media.AudioManager
import android.os.Build

object Dictation {
    /** Hands the sound back to the normal media route after listening, so a reply read aloud
     *  comes out of the speaker, not the call earpiece. */
    fun soundBack(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
            if (am.mode != AudioManager.MODE_NORMAL) am.mode = AudioManager.MODE_NORMAL
        }
    }
}
