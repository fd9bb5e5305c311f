/*
 * Carries a picked document's name, MIME type and base64-encoded content together.
 */
package com.pelnono.chat

class PickedDoc(val name: String, val mime: String, val base64: String)
