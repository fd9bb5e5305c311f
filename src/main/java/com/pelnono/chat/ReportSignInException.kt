package com.pelnono.chat

/** Any other sign-in error — show it as the sign-in status. */
private suspend fun reportSignInException(viewModel: ChatViewModel, e: Exception) {
    // Shares the "Sign-in failed" text with reportInvalidGrant for consistent messages.
    viewModel.setSignInStatus(
        plainly(e, "Sign-in failed"),
    )
}
