package com.pelnono.chat

// Renames chat `c` from the side menu.
internal class RenameChatAction(private val vm: ChatViewModel, private val c: ChatSummary) : (String) -> Unit {
    /**
     * The new title is passed on unchanged, together with the captured chat id.
     */
    override fun invoke(it: String) { vm.renameFromSide(c.id, it) }
}
