package com.pelnono.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.UUID

class UiMsg(
    val role: String,
    initial: String,
    initialAttachments: List<Attachment> = emptyList(),
    val id: String = UUID.randomUUID().toString(),
    val time: Long = System.currentTimeMillis(),
    model: String = ""
) {
    // Observable Compose state: scalars as mutableStateOf, lists as SnapshotStateList
    // that are mutated in place rather than reassigned.
    val attachments = mutableStateListOf<Attachment>().apply { addAll(initialAttachments) }
    var text by mutableStateOf(initial)
    var error   by mutableStateOf(false)
    var notice  by mutableStateOf(false)
    var isStep  by mutableStateOf(false)
    val details = mutableStateListOf<String>()
    val sizes   = mutableStateListOf<String>()
    var showDetails by mutableStateOf(false)
    // Which model answered.
    var model by mutableStateOf(model)
    val sources = mutableStateListOf<Source>()
    var searched by mutableStateOf(false)
    var making by mutableStateOf(false)
    var status by mutableStateOf("")
    // Whether this message's time is shown.
    var showTime by mutableStateOf(false)
    // Whether the sources panel under this message is expanded.
    var showSources by mutableStateOf(false)

    val isMarker: Boolean get() = role == "marker"
}
