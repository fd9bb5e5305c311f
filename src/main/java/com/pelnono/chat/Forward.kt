/*
 * Shows a dialog for picking an existing chat, and builds the quote text that opens a reply.
 * ForwardDialog takes the view model's visible chats that have messages, filters them by the
 * search text and sorts them newest first. It groups them under brand headings in a fixed order,
 * and tapping a row hands that chat's id to onChat. Headings expand or collapse through a shared
 * list of open group names, and any non-blank search expands every group.
 */
package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Forward-to-chat picker ----
@Composable
fun ForwardDialog(
    vm: ChatViewModel,
    onChat: (String) -> Unit,
    onClose: () -> Unit,
    title: String = "Forward to a chat"
) {
    var find by remember { mutableStateOf("") }
    // Names of expanded groups; it starts empty, so every group is collapsed, and being a state
    // list means toggling recomposes the dialog.
    val open = remember { mutableStateListOf<String>() }
    // Chats with a count of zero are dropped, and the title match ignores case.
    val mine = vm.visibleChats()
        .filter { it.count > 0 }
        .filter { find.isBlank() || it.title.contains(find, true) }
        .sortedByDescending { it.updatedAt }
    // Groups sort by their position here; an unlisted brand gets index -1, which becomes
    // order.size (4), so it goes last, and the stable sort keeps those in first-seen order.
    val order = listOf("GPT Mobile", "Ollama Remote", "Ollama Mobile", "Mixed Chats")
    val MIXED = "Mixed Chats"
    // Mixed chats are grouped apart whatever their model; the "Other Chats" group is removed, so
    // its chats never appear in this picker.
    val groups = mine
        .groupBy { if (it.mixed) MIXED else chatBrand(it.model) }
        .filterKeys { it != "Other Chats" }
        .toList()
        .sortedBy { order.indexOf(it.first).let { i -> if (i < 0) order.size else i } }
    // The confirm slot is empty, so Cancel is the only button; choosing a row calls onChat but not
    // onClose.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text(title) },
        text = {
            Column(Modifier.heightIn(max = 460.dp)) {
                OutlinedTextField(
                    value = find, onValueChange = { find = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                    label = { Text("Search") }, placeholder = { Text("Find an existing chat") }, singleLine = true,
                    shape = RoundedCornerShape(24.dp)
                )
                // The "h:" prefix keeps heading keys apart from the chat-id keys used for rows.
                LazyColumn {
                    groups.forEach { (brand, list) ->
                        item(key = "h:$brand") {
                            ForwardHeading(brand, 0, Color.Unspecified, shown(open, find, brand)) { toggle(open, brand) }
                        }
                        if (shown(open, find, brand))
                            items(list, key = { it.id }) { chat -> ForwardRow(chat.title) { onChat(chat.id) } }
                    }
                }
            }
        }
    )
}

/**
 * A group is expanded when the search is non-blank or its name is in open; for example, typing "a"
 * shows every matching group even when open is empty.
 */
private fun shown(open: MutableList<String>, find: String, b: String) =
    find.isNotBlank() || open.contains(b)

private fun toggle(open: MutableList<String>, b: String) =
    if (open.contains(b)) open.remove(b) else open.add(b)

@Composable
private fun ForwardHeading(name: String, icon: Int, tint: Color, isOpen: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(start = 4.dp, top = 10.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An icon id of 0 means no icon, and ForwardDialog always passes 0.
        if (icon != 0) {
            Icon(painterResource(icon), null, Modifier.size(18.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
        }
        Text(tr(name), Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(
            if (isOpen) "⌄" else "›",
            Modifier.padding(end = 6.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 16.sp
        )
    }
}

@Composable
private fun ForwardRow(title: String, onClick: () -> Unit) {
    Text(
        title,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        fontSize = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Collapses all whitespace runs to single spaces, and a blank who becomes "you"; the result ends
 * with a blank line.
 */
fun replyQuote(who: String, text: String): String {
    val said = cleanReply(text).trim().replace(Regex("\\s+"), " ")
    // Text over 240 characters is cut to 240, then back to its last space, and gets an ellipsis;
    // with no space in those 240, substringBeforeLast keeps all of them.
    val cut = if (said.length > 240) said.take(240).substringBeforeLast(' ') + "\u2026" else said
    return "Replying to ${who.ifBlank { "you" }}: > $cut\n\n"
}
