/*
 * Enumerates the chat backends, pairing each user-facing title with the model it starts with.
 */
package com.pelnono.chat

enum class Provider(val title: String, val defaultModel: String) {
    CHATGPT("ChatGPT (sign in)", "gpt-5.6-sol"),
    LOCAL("On this device (free, offline)", ""),
    DESKTOP("Ember Desktop (your PC)", "")
}
