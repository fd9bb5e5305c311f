/*
 * Checks the My pictures flow for a picture sent in a chat: it shows in the grid, opens in the
 * viewer and is deleted. saveSentToGallery writes through MediaStore, and Robolectric routes that
 * authority to MediaStoreStandIn. The app then reads the picture back from that same provider, and
 * so does the final Gallery.list check.
 */
package com.pelnono.chat

import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import android.util.Base64
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w900dp-h891dp-xhdpi")
class PicturesJobTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun aSentPictureShowsInMyPicturesOpensAndIsDeleted() {
        // This must run before saveSentToGallery, because the save goes through MediaStore and
        // needs a provider registered under its authority.
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        val app = RuntimeEnvironment.getApplication()
        val png = ByteArrayOutputStream().also {
            // A 40 by 30 solid red bitmap compressed as PNG gives real image bytes, which are
            // Base64-encoded without line breaks for Images.fromBase64.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // A picture sent in a chat is saved to the "Ember Uploads" album.
        saveSentToGallery(listOf(Images.fromBase64(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))), app)

        startApp(rule).use {
            rule.onNodeWithText("My pictures").performClick()
            // The grid loads asynchronously, so the test waits up to 10 seconds for a node
            // described as Picture before tapping it.
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Picture")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Picture").performClick()
            // The viewer opens it with its actions, and shows it once read back from the gallery.
            rule.onNodeWithContentDescription("Share picture").assertExists()
            rule.waitUntil(10_000) { rule.onAllNodes(hasContentDescription("Picture")).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Delete").performClick()
            rule.waitForText("Pictures you send in chats will show up here.")
            // The album name must match the one the save used. An empty list shows that Delete
            // removed the picture from the provider, not only from the screen.
            assertEquals(emptyList<Any>(), Gallery.list(app, "Ember Uploads"))
        }
    }
}
