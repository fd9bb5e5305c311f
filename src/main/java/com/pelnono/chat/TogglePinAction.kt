package com.pelnono.chat

// Toggles the pin of chat `c`.
internal class TogglePinAction(private val vm: ChatViewModel, private val c: ChatSummary) : () -> Unit {
    /**
     * Passes only the id; the current pin state is flipped.
     */
    override fun invoke() { vm.togglePin(c.id) }
}
