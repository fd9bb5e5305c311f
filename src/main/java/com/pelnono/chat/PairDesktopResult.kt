package com.pelnono.chat

/** Apply the outcome of verifying this device with the computer: save the device token on
 *  success, and report the result in the pairing status. */
private suspend fun pairDesktopResult(result: kotlin.Result<String>, model: ChatViewModel) {
    result.onSuccess { token ->
        model.settings.desktopDeviceToken = token
        model.desktopPairStatus = if (thisKind() == "tablet") "This tablet is verified." else "This phone is verified."
        // Verified, so reload the desktop's model list.
        model.refreshModels(Provider.DESKTOP, true)
    }
    // A failure leaves the saved token as it was and only reports why.
    result.exceptionOrNull()?.let { model.desktopPairStatus = plainly(it, "Couldn't verify") }
}
