/*
 * Holds a chat's id, title, count and time as read-only values.
 */
package com.pelnono.chat

class ChatHits(
    val id: String,
    val title: String,
    val count: Int,
    val time: Long,
)
