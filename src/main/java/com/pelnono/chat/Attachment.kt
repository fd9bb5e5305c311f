package com.pelnono.chat

import androidx.compose.ui.graphics.ImageBitmap

/**
 * A picture going with a message: its base64 form for sending and saving, and the bitmap shown.
 */
class Attachment(val base64: String, val bitmap: ImageBitmap)

/**
 * What is being forwarded to another chat: text, pictures, or both.
 */
class Forward(val text: String, val attachments: List<Attachment>)
