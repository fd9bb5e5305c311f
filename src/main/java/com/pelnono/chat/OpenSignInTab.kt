package com.pelnono.chat

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

/** Open the ChatGPT sign-in page in a Custom Tab, and say what is happening. */
fun ChatViewModel.openSignInTab(activity: android.app.Activity, pending: ChatGptSignIn.Pending) {
    CustomTabsIntent.Builder().build().launchUrl(activity, Uri.parse(pending.url))
    signInStatus = "Finish signing in on the ChatGPT page…"
}

/** A sign-in has come back: keep the tokens, clear the status, and refresh the
 *  model list. */
fun ChatViewModel.finishSignIn(t: ChatGptSignIn.Tokens) {
    // Stored before the refresh below so the ChatGPT fetch uses the new tokens.
    tokens = t
    signInStatus = ""
    // Bumped so views that read settings repaint.
    settingsVersion++
    refreshModels(Provider.CHATGPT, true)
}
