/*
 * Shows one picture, fitted inside a black full-screen dialog, under a bar with close, share, save
 * and forward buttons that hand straight back to the caller's callbacks. The bar also shows the
 * pixel dimensions and the encoded size in kilobytes, worked out once per bitmap from bytes().
 * When bytes() returns null, that text is left empty.
 */
package com.pelnono.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Full-screen picture viewer with share, save to Downloads and forward; [bytes] gives the encoded
 * picture, whose size is shown in the bar.
 */
@Composable
fun ImageViewer(
    bitmap: ImageBitmap,
    onShare: () -> Unit,
    onSave: () -> Unit,
    bytes: () -> ByteArray?,
    onForward: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on bitmap, so bytes() runs again only when a different picture is shown, not on every
    // recomposition. Only the size is kept, not the array.
    val size = remember(bitmap) { bytes()?.size }
    // Without this the platform's default dialog width would stop the picture from using the full
    // screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black).testTag("imageViewer")) {
            Image(bitmap, tr("Picture"), Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
            // safeDrawingPadding keeps the buttons clear of the status bar and cutouts, while the
            // picture behind them still fills the whole screen.
            Row(Modifier.fillMaxWidth().safeDrawingPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, tr("Close"), tint = Color.White) }
                // The kilobyte figure rounds up: 1 byte shows 1 KB, 2048 bytes show 2 KB and 2049
                // bytes show 3 KB.
                Text(
                    if (size != null) "${bitmap.width}×${bitmap.height} · ${(size + 1023) / 1024} KB" else "",
                    Modifier.weight(1f), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp,
                )
                IconButton(onClick = onShare) { Icon(Icons.Default.Share, tr("Share picture"), tint = Color.White) }
                IconButton(onClick = onSave) { Icon(Icons.Default.Download, tr("Save"), tint = Color.White) }
                IconButton(onClick = onForward) { Icon(painterResource(R.drawable.ic_o_forward), tr("Forward to a chat"), tint = Color.White) }
            }
        }
    }
}
