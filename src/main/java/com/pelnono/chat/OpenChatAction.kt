package com.pelnono.chat

// Opens chat `c` from its side menu row.
internal class OpenChatAction(private val onOpenChat: (String, String?) -> Unit, private val c: ChatSummary) : () -> Unit {
    /**
     * Passes only the chat id, with null as the second argument.
     */
    override fun invoke() { onOpenChat(c.id, null) }
}
