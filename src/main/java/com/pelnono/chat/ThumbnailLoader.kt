/*
 * Loads a thumbnail of size 360 on the IO dispatcher and publishes it as the produced state; a
 * null result sets the value to null.
 */
package com.pelnono.chat

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ProduceStateScope<ImageBitmap?>.loadThumbnail(
    ctx: Context,
    uri: Uri,
) { value = withContext(Dispatchers.IO) { Gallery.thumbnail(ctx, uri, 360)?.asImageBitmap() } }
