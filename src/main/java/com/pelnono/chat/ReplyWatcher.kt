package com.pelnono.chat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps watching the computer while the app is
 * closed, and notifies when an agent asks to use the user's browser.
 */
class ReplyWatcher : Service() {

    private var job: kotlinx.coroutines.Job? = null

    // The system ends a foreground service that has run past its time limit.
    // Stop cleanly; the next start brings it back.
    override fun onTimeout(startId: Int, fgsType: Int) {
        runCatching {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        channels()
        // Runs on every start, even when already watching, because each startForegroundService
        // call must be followed by startForeground within the system's time limit.
        startForeground(ONGOING_ID, ongoing())
        // Repeated starts, for example from sync, reuse the running loop instead of launching a
        // second poller.
        if (job == null) job = watch()
        // START_STICKY: if the system kills us to reclaim memory, bring the
        // watcher back rather than silently going quiet.
        return START_STICKY
    }

    override fun onDestroy() {
        // The scope is not tied to the service, so without this the loop would keep polling after
        // the service has gone.
        job?.cancel()
        job = null
        super.onDestroy()
    }

    /** Ids of browser jobs already notified about, so each is asked once. */
    private val toldJobs = mutableSetOf<String>()

    /** Polls the browser approval queue every 15 seconds; failures are skipped. */
    private fun watch() = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
        val s = ProviderSettings(applicationContext)
        while (true) {
            runCatching { fetchBrowserJobs(s) }
                .getOrNull()
                ?.forEach { job -> if (toldJobs.add(job.id)) askAbout(job) }
            kotlinx.coroutines.delay(15_000)
        }
    }

    /** What is being asked, and where it means to go — visible before anyone
     *  decides. Tapping it opens the app. */
    private fun askAbout(j: BrowserJobAsk) {
        val open = Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val tap = PendingIntent.getActivity(
            this, j.id.hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = Notification.Builder(this, APPROVALS)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(tr("An agent wants to use your browser"))
            .setContentText(j.goal)
            .setStyle(Notification.BigTextStyle().bigText(j.goal + "\n" + tr("Sites") + ": " + j.sites.joinToString(", ")))
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        notifier().notify(j.id.hashCode(), n)
    }

    private fun ongoing(): Notification =
        Notification.Builder(this, WATCHING)
            .setSmallIcon(R.drawable.ic_flame)
            .setContentTitle(tr("Ember is watching your computer"))
            .setContentText(tr("You'll be told when an agent wants to use your browser."))
            .setOngoing(true)
            .build()

    private fun notifier(): NotificationManager =
        getSystemService(NotificationManager::class.java)!!

    /**
     * Creating a channel that already exists is harmless, so this runs on every start.
     */
    private fun channels() = notifier().run {
        createNotificationChannel(
            // Minimum importance: the persistent notice should be present but
            // never make a sound or interrupt.
            NotificationChannel(WATCHING, "Watching your chats", NotificationManager.IMPORTANCE_MIN),
        )
        // High: an approval that can actually move something on the computer
        // is worth an interruption.
        createNotificationChannel(
            NotificationChannel(APPROVALS, tr("Browser jobs to approve"), NotificationManager.IMPORTANCE_HIGH),
        )
    }

    companion object {
        private const val WATCHING = "ember_watching"
        private const val APPROVALS = "ember_approvals"
        /**
         * startForeground rejects id 0.
         */
        private const val ONGOING_ID = 41

        /** Start or stop the watcher to match the user's preference. Safe to call
         *  repeatedly. */
        fun sync(ctx: Context) {
            val on = ProviderSettings(ctx).notifyReplies
            val i = Intent(ctx, ReplyWatcher::class.java)
            if (on) ctx.startForegroundService(i) else ctx.stopService(i)
        }
    }
}
