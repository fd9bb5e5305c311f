package com.pelnono.chat

/**
 * A web page a reply drew on.
 */
class Source(val title: String, val url: String)

/**
 * One message as stored in a chat file; pictures are base64.
 */
class SavedMsg(
    val id: String,
    val role: String,
    val text: String,
    val time: Long,
    val model: String,
    val error: Boolean,
    val images: List<String>,
    val sources: List<Source>,
    val searched: Boolean = false,
    val notice: Boolean = false,
    val step: Boolean = false,
    val details: List<String> = emptyList(),
    val sizes: List<String> = emptyList(),
)
