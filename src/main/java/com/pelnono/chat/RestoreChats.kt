package com.pelnono.chat

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Loads the chat list and reopens the last chat. Called on IO from the model's constructor, so
 *  the model is touched only on the main thread, after the constructor has finished. */
suspend fun restoreChats(app: Application, model: ChatViewModel) {
    val list = ChatStore.list(app)
    withContext(Dispatchers.Main) {
        model.chatList.clear()
        model.chatList.addAll(list)
        model.openLastChat()
    }
}
