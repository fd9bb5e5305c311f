package com.pelnono.chat

/** A refused sign-in — show the refusal as the sign-in status. */
suspend fun onSignInDenied(viewModel: ChatViewModel, e: ChatGptSignIn.Denied) {
    // Overwrites any failure text left by onInvalidGrant or onSignInError.
    viewModel.signInStatus = plainly(e, "Sign-in was refused.")
}
