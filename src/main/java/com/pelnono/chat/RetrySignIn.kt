package com.pelnono.chat

import android.app.Activity

/** Restart the sign-in flow on the same Activity. */
suspend fun onRetrySignIn(viewModel: ChatViewModel, activity: Activity) {
    // The caller passes the current Activity on every retry; none is kept here.
    viewModel.signIn(activity, true)
}
