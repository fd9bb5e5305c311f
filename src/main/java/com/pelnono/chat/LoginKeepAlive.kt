package com.pelnono.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * A foreground service that keeps the app's process alive while the ChatGPT sign-in page
 * is in front, so the local callback server is still there when the browser comes back.
 */
class LoginKeepAlive : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL, tr("Signing in"), NotificationManager.IMPORTANCE_MIN),
        )
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(tr("Finish signing in on the ChatGPT page…"))
            .setOngoing(true)
            .build()
        startForeground(ID, n)
        return START_NOT_STICKY
    }

    // Past the system's time limit the wait goes on without it.
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    companion object {
        private const val CHANNEL = "ember_sign_in"
        private const val ID = 42

        // Best-effort: the sign-in works without it while the app stays alive.
        fun start(ctx: Context) {
            runCatching { ctx.startForegroundService(Intent(ctx, LoginKeepAlive::class.java)) }
        }

        fun stop(ctx: Context) {
            runCatching { ctx.stopService(Intent(ctx, LoginKeepAlive::class.java)) }
        }
    }
}
