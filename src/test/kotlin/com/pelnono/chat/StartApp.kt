package com.pelnono.chat

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a user opens it, with this machine's PC stand-in linked, prints what the first
 * screen shows and writes it to target/start.png. Not part of the test run; start it with
 * `mvn -B -q test -Dtest=StartApp` (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val pc = StandIn("ember_desktop", "--code", "ember")
        startApp(rule) { linkPc(pc) }.use { scenario ->
            Thread.sleep(1500)
            rule.waitForIdle()
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().indices.forEach {
                println(rule.onAllNodes(isRoot(), useUnmergedTree = true)[it].printToString(Int.MAX_VALUE))
            }
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(shot)
                // Dialogs, menus and sheets are windows of their own: draw each at its place on the screen.
                for (view in WindowManagerGlobal.getInstance().let { g -> g.javaClass.getMethod("getWindowViews").invoke(g) as List<*> }) {
                    val v = view as android.view.View
                    val at = IntArray(2).also { v.getLocationOnScreen(it) }
                    canvas.save(); canvas.translate(at[0].toFloat(), at[1].toFloat()); v.draw(canvas); canvas.restore()
                }
                File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/start.png")
            }
        }
        pc.close()
    }
}
