/*
 * Drives the app under Robolectric against a PC process: jobs are posted to its browser queue over
 * HTTP, the "Browser jobs" agent is turned on through the model picker, and the ReplyWatcher
 * service that this starts is then built and started by hand. The test reads the shadow
 * NotificationManager, counting only notifications on the "ember_approvals" channel. It checks
 * that each queued goal gets exactly one notification, that a later job adds one without reposting
 * the others, and that a notification's content intent launches MainActivity.
 */
package com.pelnono.chat

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Job 19: with "Browser jobs" on, the watcher polls the PC's approval queue and posts one notification per new job; tapping one opens the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class BrowserJobAlertsJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    /**
     * Posts one job with the same bearer token the app is given. The sites become a JSON array of
     * quoted strings: "sncf.com" and "trainline.com" give ["sncf.com","trainline.com"]. Any reply
     * other than 200 fails the test at once.
     */
    private fun queue(pc: StandIn, goal: String, vararg sites: String) {
        val c = URL(pc.base + "/ember/browser/jobs").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ember")
        c.outputStream.use { it.write("""{"goal":"$goal","sites":[${sites.joinToString(",") { "\"$it\"" }}]}""".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test fun eachNewBrowserJobIsNotifiedOnce() {
        val app = RuntimeEnvironment.getApplication()
        val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Only the approvals channel is counted, so other notifications the app posts don't change
        // the totals waited on below.
        fun asks() = shade.allNotifications.filter { it.channelId == "ember_approvals" }
        fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
        StandIn("ember_desktop").use { pc ->
            queue(pc, "Book a table for two", "opentable.com")
            queue(pc, "Compare train fares", "sncf.com", "trainline.com")
            startApp(rule) { linkPc(pc) }.use {
                rule.onNodeWithTag("modelPicker").performClick()
                rule.onNodeWithText("Add another AI agent").performClick()
                rule.onNodeWithText("Browser jobs").performScrollTo().performClick()
                // Robolectric records a started service without running it. This pulls
                // started-service intents until one names ReplyWatcher. The sequence ends at the
                // first null, and first then throws if none matched.
                val started = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == ReplyWatcher::class.java.name }
                // Builds the service from that same intent, so it gets the extras the app gave it,
                // then calls onStartCommand with flags 0 and start id 1.
                val watcher = Robolectric.buildService(ReplyWatcher::class.java, started).create().startCommand(0, 1)
                rule.waitUntil(20_000) { asks().size == 2 }
                val table = asks().single { text(it) == "Book a table for two" }
                val train = asks().single { text(it) == "Compare train fares" }
                assertEquals("Compare train fares\nSites: sncf.com, trainline.com", train.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString())

                // A job queued later comes with the next poll, the earlier ones aren't told again.
                queue(pc, "Renew the library books", "library.example.org")
                rule.waitUntil(30_000) { asks().size == 3 }
                assertEquals(listOf("Book a table for two", "Compare train fares", "Renew the library books"),
                    asks().map { text(it) }.sorted())
                // The same Notification instance must still be in the shade, so the later poll
                // left the first job's notification as it was.
                assertSame(table, asks().single { text(it) == "Book a table for two" })

                // Tapping it opens the app.
                shadowOf(app).clearNextStartedActivities()
                // Under Robolectric, sending the PendingIntent records an activity start. Clearing
                // the list first keeps earlier launches from being read as this one.
                train.contentIntent.send()
                assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
                // The service was built by hand, so it is destroyed here, before the app scenario
                // and the PC process close.
                watcher.destroy()
            }
        }
    }
}
