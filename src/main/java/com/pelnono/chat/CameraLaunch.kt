/*
 * Returns a callback that opens the camera. If the CAMERA permission is already granted, it calls
 * takePhoto with a fresh Uri from newUri. Otherwise it launches the permission request, whose
 * answer either opens the camera the same way or sends a refusal to onProblem. Exceptions from
 * newUri or takePhoto are caught in openCamera and reported through plainly.
 */
package com.pelnono.chat

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * Opens the camera, asking for the permission first when it isn't granted
 * yet. Any failure reaches onProblem in plain words.
 */
@Composable
fun rememberCameraOpener(takePhoto: (Uri) -> Unit, newUri: () -> Uri, onProblem: (String) -> Unit): () -> Unit {
    val ctx = LocalContext.current
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera(takePhoto, newUri, onProblem)
        else onProblem("Ember needs the camera for that: allow it in Android's settings for Ember")
    }
    // Keyed on every input, so the returned lambda is rebuilt when any callback or the launcher
    // changes.
    return remember(ctx, ask, takePhoto, newUri, onProblem) {
        {
            val granted = ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (granted) openCamera(takePhoto, newUri, onProblem)
            else ask.launch(Manifest.permission.CAMERA)
        }
    }
}

private fun openCamera(takePhoto: (Uri) -> Unit, newUri: () -> Uri, onProblem: (String) -> Unit) {
    runCatching { takePhoto(newUri()) }.onFailure { onProblem(plainly(it, "Couldn't open the camera")) }
}
