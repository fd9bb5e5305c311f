package com.pelnono.chat

import android.app.Application

/** Keep a reply that arrived for a chat that isn't open, so it can't vanish.
 *  If it's already in the stored transcript do nothing; otherwise append it to the stored chat
 *  and refresh the chat list. */
suspend fun saveStrayReply(ctx: Application, owner: String, saved: SavedMsg, model: ChatViewModel) {
    // With no stored chat for this owner there is nothing to append to, so the reply is dropped.
    val (created, msgs) = ChatStore.load(ctx, owner) ?: return
    // Matching on id makes a repeated delivery a no-op.
    if (msgs.any { it.id == saved.id }) return
    ChatStore.save(ctx, owner, created, msgs + saved, ChatStore.customTitle(ctx, owner), ChatStore.agents(ctx, owner))
    model.main.post { model.refreshChats() }
}
