package com.pelnono.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Make one or more pictures for [reply], attaching and saving each one, and settle the reply
 *  into its final state. */
internal suspend fun CoroutineScope.pictureFromTask(reply: UiMsg, model: ChatViewModel, request: PictureRequest) {
    runCatching { makePictures(model, request) }
        .onSuccess { images ->
            for (b64 in images) {
                // A picture that fails to decode isn't attached but is still saved below.
                runCatching { Images.fromBase64(b64) }.onSuccess { reply.attachments.add(it) }
                // Launched, not awaited, so saving doesn't delay the reply settling.
                launch(Dispatchers.IO) { savePicture(model, b64) }
            }
        }
        .onFailure { reply.text = plainly(it, "Couldn't make the picture."); reply.error = true }
    // Runs after success or failure alike.
    reply.status = ""; model.persist(); model.refreshChats()
}
