package com.pelnono.chat

/**
 * A picture to make: what to draw, and the label the reply carries as its model.
 */
class PictureRequest(val prompt: String, val label: String)
