package com.pelnono.chat

/** Any other sign-in error — show it as the sign-in status. */
suspend fun onSignInError(viewModel: ChatViewModel, e: Exception) {
    // Shares the "Sign-in failed" text with onInvalidGrant for consistent messages.
    viewModel.signInStatus =
        plainly(e, "Sign-in failed")
}
