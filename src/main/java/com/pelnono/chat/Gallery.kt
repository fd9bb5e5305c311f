package com.pelnono.chat

import android.app.RecoverableSecurityException
import android.content.ContentUris
import android.content.Context
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Size

/** The phone's picture gallery (MediaStore), for the albums Ember keeps its pictures in. */
object Gallery {
    /** The pictures in the album [album], newest first. Without photo access only Ember's own show. */
    fun list(ctx: Context, album: String): List<Uri> {
        val table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val out = mutableListOf<Uri>()
        ctx.contentResolver.query(
            table, arrayOf(MediaStore.Images.Media._ID),
            "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} = ?", arrayOf(album),
            "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { c -> while (c.moveToNext()) out.add(ContentUris.withAppendedId(table, c.getLong(0))) }
        return out
    }

    /** A small version of the picture, or null when it can't be read. */
    fun thumbnail(ctx: Context, uri: Uri, size: Int): Bitmap? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ctx.contentResolver.loadThumbnail(uri, Size(size, size), null)
        else {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            var sample = 1
            while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= size) sample *= 2
            ctx.contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
            }
        }
    }.getOrNull()

    /** Deletes a picture Ember may delete by itself; false when Android wants the user to confirm. */
    fun delete(ctx: Context, uri: Uri): Boolean =
        runCatching { ctx.contentResolver.delete(uri, null, null) > 0 }.getOrDefault(false)

    /** The system's "delete this picture?" request, or null where Android has none. */
    fun deleteRequest(ctx: Context, uri: Uri): IntentSender? = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
            MediaStore.createDeleteRequest(ctx.contentResolver, listOf(uri)).intentSender
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> try {
            ctx.contentResolver.delete(uri, null, null); null
        } catch (e: RecoverableSecurityException) {
            e.userAction.actionIntent.intentSender
        }
        else -> null
    }
}
