/*
 * A no-argument callback that, when invoked, sets the shared viewing state to its fixed uri.
 */
package com.pelnono.chat

import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ViewUriAction(
    private val uri: Uri,
    private val viewing: MutableState<Uri?>,
) : () -> Unit {
    override fun invoke() {
        viewing.value = uri
    }
}
