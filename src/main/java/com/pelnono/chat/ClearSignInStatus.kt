package com.pelnono.chat

/** Clear the sign-in status message. */
private suspend fun clearSignInStatus(viewModel: ChatViewModel) {
    // Overwrites any failure text left by reportInvalidGrant or reportSignInException.
    viewModel.setSignInStatus("")
}
