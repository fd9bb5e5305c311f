package com.pelnono.chat

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

/**
 * A stand-in for Android's media store (MediaStore), which Robolectric lacks. Holds the rows inserted into it
 * and their files; answers the app's queries (columns matched by "column = ?" clauses joined by AND, newest
 * first), opens, updates and deletes them. Register it in a test with
 * `Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)`.
 */
class MediaStoreStandIn : ContentProvider() {
    private val rows = linkedMapOf<Long, ContentValues>()
    private var next = 1L

    override fun onCreate() = true

    private fun file(id: Long) = File(context!!.cacheDir, "media/$id").apply { parentFile!!.mkdirs() }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values ?: ContentValues())
        val id = next++
        row.put(MediaStore.MediaColumns._ID, id)
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
        // The album is the last folder of the path the picture was saved under.
        row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.let {
            row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, it.trimEnd('/').substringAfterLast('/'))
        }
        row.put("table", uri.path)
        rows[id] = row
        return ContentUris.withAppendedId(uri, id)
    }

    /** The rows [uri] names: one by its id, or all of its table. */
    private fun rowsOf(uri: Uri, selection: String?, args: Array<out String>?): List<ContentValues> {
        val id = runCatching { ContentUris.parseId(uri) }.getOrDefault(-1L)
        val columns = selection?.split(Regex("(?i)\\s+AND\\s+"))?.map { it.substringBefore("=").trim() }.orEmpty()
        return rows.values.filter { row ->
            (if (id >= 0) row.getAsLong(MediaStore.MediaColumns._ID) == id else row.getAsString("table") == uri.path) &&
                columns.withIndex().all { (i, c) -> row.getAsString(c) == args?.getOrNull(i) }
        }
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?): Cursor {
        val found = rowsOf(uri, selection, args).sortedByDescending { it.getAsLong(MediaStore.MediaColumns._ID) }
        val cols = projection ?: arrayOf(MediaStore.MediaColumns._ID)
        return MatrixCursor(cols).apply { found.forEach { row -> addRow(cols.map { row.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val found = rowsOf(uri, selection, args)
        found.forEach { row -> values?.let { row.putAll(it) } }
        return found.size
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val found = rowsOf(uri, selection, args)
        found.forEach { row -> val id = row.getAsLong(MediaStore.MediaColumns._ID); rows.remove(id); file(id).delete() }
        return found.size
    }

    override fun getType(uri: Uri): String? = rowsOf(uri, null, null).firstOrNull()?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rowsOf(uri, null, null).firstOrNull() ?: throw java.io.FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file(row.getAsLong(MediaStore.MediaColumns._ID)), ParcelFileDescriptor.parseMode(mode))
    }
}
