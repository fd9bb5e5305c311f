/*
 * Builds the chat's picture gallery as a composable lambda that switches on the shared viewing
 * state. When that state holds a bitmap, the full-screen ImageViewer is shown. Otherwise the
 * gallery shows a top bar and an adaptive grid of thumbnails. The caller's cell draws each
 * thumbnail and receives a callback that stores the tapped bitmap in viewing, so a tap opens the
 * viewer and clearing viewing returns to the grid.
 */
package com.pelnono.chat

import android.content.Context
import android.util.Base64
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Gallery content: shows the full-screen viewer for the picked picture,
 * otherwise a grid of [count] thumbnails drawn by [cell].
 */
@OptIn(ExperimentalMaterial3Api::class)
internal fun ChatGalleryContent(
    ctx: Context,
    onClose: () -> Unit,
    vm: ChatViewModel,
    viewing: MutableState<ImageBitmap?>,
    count: Int,
    cell: @Composable (Int, Modifier, (ImageBitmap) -> Unit) -> Unit,
): @Composable () -> Unit = {
    val shown = viewing.value
    if (shown != null) {
        // The share, save and bytes callbacks each re-encode the bitmap to Base64 when invoked
        // rather than once up front. Share swallows any failure, and bytes yields null if decoding
        // fails. The remember keys rebuild these callbacks whenever a different picture is shown.
        ImageViewer(
            shown,
            remember(ctx, shown) { { runCatching { Images.share(ctx, Images.toBase64(shown)) } } },
            remember(ctx, shown) { { Images.saveToDownloads(ctx, Images.toBase64(shown)) } },
            bytes = remember(shown) {
                { runCatching { Base64.decode(Images.toBase64(shown), Base64.DEFAULT) }.getOrNull() }
            },
            onForward = remember(onClose, vm, shown) {
                {
                    // Forwarding closes both the viewer and the gallery, then gives the view model
                    // a Forward holding one Attachment built from the bitmap's Base64 and the
                    // bitmap itself.
                    viewing.value = null
                    onClose()
                    vm.forwardPick = Forward("", listOf(Attachment(Images.toBase64(shown), shown)))
                }
            },
            onDismiss = remember { { viewing.value = null } },
        )
    } else {
        Column(Modifier.fillMaxSize()) {
            // WindowInsets(0) keeps the bar from adding its own system-bar padding.
            TopAppBar(
                title = { Text("${tr("Pictures")} ($count)") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back"))
                    }
                },
                windowInsets = WindowInsets(0),
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
            // The notice sits above the grid, which is still composed but with zero items.
            if (count == 0) {
                Text(
                    tr("No pictures in this chat yet."),
                    Modifier.padding(20.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp,
                )
            }
            // Adaptive columns fit as many 110dp-minimum tracks as the width allows. For example,
            // a 360dp width minus 16dp of padding leaves 344dp, and three columns plus two 6dp
            // gaps need 342dp, so three columns fit.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each cell gets a plain Modifier, so its size comes from the grid track and
                // whatever the cell itself applies.
                items(count) { index ->
                    cell(index, Modifier, { viewing.value = it })
                }
            }
        }
    }
}
