package com.pelnono.chat

/** A failed sign-in grant — show it as the sign-in status. */
suspend fun onInvalidGrant(viewModel: ChatViewModel, grant: ChatGptSignIn.InvalidGrant) {
    // Same fallback wording as onSignInError, so both failures read alike.
    viewModel.signInStatus =
        plainly(grant, "Sign-in failed")
}
