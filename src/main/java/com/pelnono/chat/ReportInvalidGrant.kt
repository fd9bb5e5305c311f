package com.pelnono.chat

/** A failed sign-in grant — show it as the sign-in status. */
private suspend fun reportInvalidGrant(viewModel: ChatViewModel, grant: ChatGptSignIn.InvalidGrant) {
    // Same fallback wording as reportSignInException, so both failures read alike.
    viewModel.setSignInStatus(
        plainly(grant, "Sign-in failed"),
    )
}
