/*
 * Lists the pictures of one of two albums as a grid of thumbnails and opens one full size.
 * PicturesScreen owns all the state: the picked album, the album's Uris (null while loading), the
 * Uri being viewed, a Uri waiting on the system delete dialog, and a one-shot message shown as a
 * toast. It hands these to PictureView and deletePicture as MutableState, so they can change them
 * directly. The album is reread on the IO dispatcher whenever the album or the photo permission
 * changes. A delete only takes effect through the system confirmation launcher's result.
 */
package com.pelnono.chat

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The two albums Ember keeps pictures in: the ones sent in chats and the ones the models made. */
private val ALBUMS = listOf("Ember Uploads" to "Sent", "Ember Created" to "Created")

/**
 * API 33 and later use READ_MEDIA_IMAGES; older versions use READ_EXTERNAL_STORAGE.
 */
private val PHOTO_ACCESS =
    if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE

/**
 * This is read only for the initial value of allowed. Later changes arrive through the permission
 * launcher's callback.
 */
private fun hasPhotoAccess(ctx: Context) = ctx.checkSelfPermission(PHOTO_ACCESS) == PackageManager.PERMISSION_GRANTED

/** "My Pictures": the pictures sent and created, as thumbnails; one opens full size with share,
 *  save, forward ([onPick]) and delete. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PicturesScreen(menuHidden: Boolean, onMenuToggle: () -> Unit, onBack: () -> Unit, onPick: (Attachment) -> Unit) {
    val ctx = LocalContext.current
    // rememberSaveable keeps the picked album across configuration changes. The state holds the
    // album's storage name (e.g. "Ember Uploads"), while the chip shows the second part of the
    // pair as its label.
    var album by rememberSaveable { mutableStateOf(ALBUMS[0].first) }
    // null while the album is being read.
    val pictures = remember(album) { mutableStateOf<List<Uri>?>(null) }
    // When non-null, the whole screen switches to PictureView for this Uri. Setting it back to
    // null returns to the grid.
    val viewing = remember { mutableStateOf<Uri?>(null) }
    // The Uri whose system delete request is in flight. The launcher callback reads it to know
    // which picture to drop.
    val pendingDelete = remember { mutableStateOf<Uri?>(null) }
    // Holds an English text. The effect below translates it, shows it, and resets it to null.
    val message = remember { mutableStateOf<String?>(null) }
    // This is a key of the listing effect, so granting access through the launcher rereads the
    // album.
    var allowed by remember { mutableStateOf(hasPhotoAccess(ctx)) }
    // The callback receives true when the user grants the permission.
    val askAccess = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed = it }
    // The system's delete confirmation: only a confirmed delete takes the picture off the list.
    val systemDelete = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { r ->
        val uri = pendingDelete.value
        // Cleared before the result is checked, so a cancelled dialog leaves no stale Uri behind.
        pendingDelete.value = null
        // Only RESULT_OK counts. On cancel the picture stays listed and the full view stays open.
        if (r.resultCode == Activity.RESULT_OK && uri != null) {
            // Removes every entry equal to the deleted Uri. A list that is still loading (null)
            // stays null.
            pictures.value = pictures.value?.filterNot { it == uri }
            // Closes the full view, so the grid shows the shortened list.
            viewing.value = null
        }
    }
    // Runs again whenever the album or the permission changes. A new album starts from a fresh
    // null state, because pictures is remembered with album as its key.
    LaunchedEffect(album, allowed) {
        // Any failure in Gallery.list becomes an empty list. That shows the "will show up here"
        // hint rather than leaving the screen loading.
        pictures.value = withContext(Dispatchers.IO) { runCatching { Gallery.list(ctx, album) }.getOrDefault(emptyList()) }
    }
    // Keyed on the text, so each new non-null message fires once. Resetting to null lets the same
    // text be shown again later; the rerun on null does nothing.
    LaunchedEffect(message.value) {
        message.value?.let { Toast.makeText(ctx, tr(it), Toast.LENGTH_LONG).show(); message.value = null }
    }

    // While a picture is open, only PictureView is composed. The return skips the grid entirely.
    val shown = viewing.value
    if (shown != null) {
        PictureView(ctx, shown, onPick, systemDelete, pictures, viewing, pendingDelete, message)
        return
    }
    Column(Modifier.fillMaxSize()) {
        // The menu button appears only while the side menu is hidden. WindowInsets(0) stops the
        // bar from adding system-bar padding.
        TopAppBar(
            title = { Text(tr("My Pictures")) },
            navigationIcon = {
                if (menuHidden) IconButton(onClick = onMenuToggle) { Icon(IconVisuals.menu(), contentDescription = tr("Menu")) }
            },
            actions = { IconButton(onClick = onBack) { Icon(Icons.Default.Close, contentDescription = tr("Close")) } },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // A chip is selected when its storage name equals album. Tapping one changes album, which
        // rereads the list.
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((name, label) in ALBUMS) FilterChip(selected = album == name, onClick = { album = name }, label = { Text(tr(label)) })
        }
        // Without photo access Android lists only the pictures this install saved.
        if (!allowed) TextButton(onClick = { askAccess.launch(PHOTO_ACCESS) }, modifier = Modifier.padding(horizontal = 4.dp)) {
            // Tapping launches the permission request; a grant flips allowed and rereads the
            // album.
            Text(tr("Show all pictures (allow photo access)"))
        }
        // While list is null, neither the empty hint nor any cell is shown.
        val list = pictures.value
        // The hint appears only for a loaded, empty album, with wording chosen by which album is
        // picked.
        if (list != null && list.isEmpty()) Text(
            tr(if (album == ALBUMS[0].first) "Pictures you send in chats will show up here." else "Pictures the models create will show up here."),
            Modifier.padding(20.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp,
        )
        // Adaptive(110.dp) fits as many columns as a 110dp minimum allows. For example, 360dp wide
        // minus 16dp of padding leaves 344dp, and 3 columns need 3×110+2×6 = 342dp, so there are
        // 3.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(110.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keying by the Uri string keeps each cell's thumbnail state with its own picture when
            // the list changes, e.g. after a delete.
            items(list.orEmpty(), key = { it.toString() }) { uri ->
                val thumb by produceState<ImageBitmap?>(null, uri) { loadThumbnail(ctx, uri) }
                // A square tile with rounded corners. The click handler is a ViewUriAction built
                // from this uri and viewing, remembered per uri so recomposition reuses one
                // instance.
                Box(
                    Modifier.aspectRatio(1f).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable(onClick = remember(uri) { ViewUriAction(uri, viewing) }),
                ) {
                    // The tile stays an empty coloured square until thumb holds a bitmap. Crop
                    // fills the square by cutting off the longer side.
                    thumb?.let { Image(it, contentDescription = tr("Picture"), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                }
            }
        }
    }
}

/** One picture full size, with its actions along the top. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PictureView(
    ctx: Context,
    uri: Uri,
    onPick: (Attachment) -> Unit,
    systemDelete: androidx.activity.compose.ManagedActivityResultLauncher<androidx.activity.result.IntentSenderRequest, androidx.activity.result.ActivityResult>,
    pictures: MutableState<List<Uri>?>,
    viewing: MutableState<Uri?>,
    pendingDelete: MutableState<Uri?>,
    message: MutableState<String?>,
) {
    // Needed to call the suspend deletePicture from a click. The scope is cancelled when this view
    // leaves composition.
    val scope = rememberCoroutineScope()
    // System back returns to the grid instead of leaving the screen.
    BackHandler { viewing.value = null }
    // Reloads when the uri changes. Any failure in Images.load yields null, which leaves Save and
    // Forward disabled and nothing drawn.
    val picture by produceState<Attachment?>(null, uri) {
        value = withContext(Dispatchers.IO) { runCatching { Images.load(ctx, uri) }.getOrNull() }
        if (value == null) message.value = "Couldn't read that image"
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // Share works from the Uri alone, so it is available before loading finishes, and its
        // failures are swallowed. Save writes the loaded picture's base64 to Downloads. Delete
        // runs deletePicture with all the shared state.
        TopAppBar(
            title = {},
            navigationIcon = { IconButton(onClick = { viewing.value = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = tr("Back")) } },
            actions = {
                IconButton(onClick = { runCatching { Images.shareUri(ctx, uri) } }) { Icon(Icons.Default.Share, contentDescription = tr("Share picture")) }
                val p = picture
                IconButton(onClick = { if (p != null) Images.saveToDownloads(ctx, p.base64) }, enabled = p != null) {
                    Icon(Icons.Default.Download, contentDescription = tr("Save"))
                }
                IconButton(onClick = { if (p != null) { viewing.value = null; onPick(p) } }, enabled = p != null) {
                    // Forward closes the full view before handing the Attachment to onPick.
                    Icon(Icons.AutoMirrored.Filled.Forward, contentDescription = tr("Forward to a chat"))
                }
                IconButton(onClick = {
                    scope.launch { deletePicture(ctx, uri, systemDelete, pictures, viewing, pendingDelete, message) }
                }) { Icon(Icons.Default.Delete, contentDescription = tr("Delete")) }
            },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // weight(1f) gives the picture all the height left under the bar.
        Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
            // Fit scales the whole picture to fit inside the box, with no cropping.
            picture?.let { Image(it.bitmap, contentDescription = tr("Picture"), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit) }
        }
    }
}
