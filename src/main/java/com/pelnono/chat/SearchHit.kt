package com.pelnono.chat

/**
 * One message that matched a search, with a little of the text around the match.
 */
class SearchHit(
    val chatId: String,
    val title: String,
    val messageId: String,
    val time: Long,
    val snippet: String,
)
