package com.pelnono.chat

/**
 * groupChats drops chats with count 0 and orders the rest by updatedAt.
 */
class ChatSummary(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long,
    val model: String,
    val preview: String,
    val count: Int,
    // A conversation with more than one model
    val mixed: Boolean = false,
    )
