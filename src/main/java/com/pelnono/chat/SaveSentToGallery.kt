package com.pelnono.chat

import android.app.Application

// ── File helpers ────────────────────────────────────────────────────────────

/** Save every photo the user sent to a user-visible album ("Ember Uploads") in the
 *  system gallery, so it shows up in their normal photo viewer — not just inside
 *  the app. */
fun saveSentToGallery(sent: List<Attachment>, ctx: Application) {
    // One save per attachment, in list order. An empty list saves nothing.
    sent.forEach { Images.saveToGallery(ctx, it.base64, "Ember Uploads") }
}
