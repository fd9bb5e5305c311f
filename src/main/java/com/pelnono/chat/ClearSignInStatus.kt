package com.pelnono.chat

/** Clear the sign-in status message. */
suspend fun onSignInDenied(viewModel: ChatViewModel) {
    // Overwrites any failure text left by onInvalidGrant or onSignInError.
    viewModel.signInStatus = ""
}
