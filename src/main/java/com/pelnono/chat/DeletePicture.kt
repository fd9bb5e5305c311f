/*
 * Deletes one picture, running the removal call on the IO dispatcher, then updates shared Compose
 * state. Success drops the uri from the list and closes the viewer; failure launches a system
 * delete request or, when none exists, sets a user message.
 */
package com.pelnono.chat

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deletePicture(
    ctx: Context,
    uri: Uri,
    systemDelete: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    pictures: MutableState<List<Uri>?>,
    viewing: MutableState<Uri?>,
    pendingDelete: MutableState<Uri?>,
    message: MutableState<String?>,
) {
    val ok = withContext(Dispatchers.IO) { Gallery.delete(ctx, uri) }
    if (ok) {
        // Removes every entry equal to uri; a null list stays null.
        pictures.value = pictures.value?.filterNot { it == uri }
        viewing.value = null
    } else {
        // Direct delete failed; ask the system to confirm the deletion instead.
        val req = Gallery.deleteRequest(ctx, uri)
        if (req != null) {
            // Stored before launching, so the uri is already in place when the result comes back.
            pendingDelete.value = uri
            systemDelete.launch(IntentSenderRequest.Builder(req).build())
        } else {
            message.value = "Android won't let Ember delete this one. Delete it from your gallery app."
        }
    }
}
