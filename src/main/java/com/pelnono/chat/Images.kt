package com.pelnono.chat

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.widget.Toast
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** Pictures as the chats carry them: base64 text, plus the decoded bitmap for showing. */
object Images {
    /** Photos are scaled down to this many pixels on the long side before they are sent. */
    private const val LONG_SIDE = 1600

    /** Decodes a picked photo, scaled down, as a JPEG attachment. Throws when it can't be read. */
    fun load(ctx: Context, uri: Uri): Attachment {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= LONG_SIDE) sample *= 2
        val raw = ctx.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: throw Exception("Couldn't load that picture")
        val long = maxOf(raw.width, raw.height)
        val bmp = if (long <= LONG_SIDE) raw else
            Bitmap.createScaledBitmap(raw, raw.width * LONG_SIDE / long, raw.height * LONG_SIDE / long, true)
        val b64 = encode(bmp)
        return Attachment(b64, bmp.asImageBitmap())
    }

    fun fromBase64(b64: String): Attachment {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw Exception("Couldn't read that image")
        return Attachment(b64, bmp.asImageBitmap())
    }

    fun toBase64(b: ImageBitmap): String = encode(b.asAndroidBitmap())

    private fun encode(bmp: Bitmap): String {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** The file type from the first bytes: PNG, GIF, WebP, else JPEG. */
    private fun kind(b: ByteArray): Pair<String, String> = when {
        b.size > 4 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png" to "png"
        isGif(b) -> "image/gif" to "gif"
        b.size > 12 && String(b, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp" to "webp"
        else -> "image/jpeg" to "jpg"
    }

    /** Opens the share sheet for the picture, through a file in the cache. */
    fun share(ctx: Context, b64: String) {
        val bytes = Base64.decode(b64, Base64.DEFAULT)
        val (mime, ext) = kind(bytes)
        // Under the cache folder the app already shares files from.
        val dir = File(ctx.cacheDir, "camera/shared").apply { mkdirs() }
        val f = File(dir, "ember-picture.$ext").apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".files", f)
        shareUri(ctx, uri, mime)
    }

    /** Opens the share sheet for a picture already in the gallery. */
    fun shareUri(ctx: Context, uri: Uri, mime: String = "image/*") {
        val send = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        ctx.startActivity(Intent.createChooser(send, tr("Share picture")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Saves into Downloads/Ember and says how it went. */
    fun saveToDownloads(ctx: Context, b64: String) {
        val ok = runCatching { write(ctx, Base64.decode(b64, Base64.DEFAULT), Environment.DIRECTORY_DOWNLOADS, "Ember") }.isSuccess
        Toast.makeText(ctx, tr(if (ok) "Saved to Downloads/Ember" else "Couldn't save"), Toast.LENGTH_SHORT).show()
    }

    /** Saves into the gallery album [album] (under Pictures). */
    fun saveToGallery(ctx: Context, b64: String, album: String) {
        write(ctx, Base64.decode(b64, Base64.DEFAULT), Environment.DIRECTORY_PICTURES, album)
    }

    /** Writes [bytes] as a new file in [top]/[folder] through MediaStore; on Android 9 and older as a plain file. */
    private fun write(ctx: Context, bytes: ByteArray, top: String, folder: String): Uri {
        val (mime, ext) = kind(bytes)
        val name = "ember-${System.currentTimeMillis()}.$ext"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
        val images = top == Environment.DIRECTORY_PICTURES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, "$top/$folder")
            values.put(MediaStore.MediaColumns.IS_PENDING, 1)
            val table = if (images) MediaStore.Images.Media.EXTERNAL_CONTENT_URI else MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val uri = ctx.contentResolver.insert(table, values) ?: throw Exception("Couldn't save")
            ctx.contentResolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw Exception("Couldn't save")
            ctx.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            return uri
        }
        @Suppress("DEPRECATION")
        val f = File(File(Environment.getExternalStoragePublicDirectory(top), folder).apply { mkdirs() }, name)
        f.writeBytes(bytes)
        if (!images) return Uri.fromFile(f)
        @Suppress("DEPRECATION")
        values.put(MediaStore.MediaColumns.DATA, f.absolutePath)
        return ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: Uri.fromFile(f)
    }
}
