package com.pelnono.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One message of the chat: a marker line, the user's bubble, or a reply under its agent's name
 * with its status line, pictures, text, file details, sources and actions. [last] marks the
 * newest message (still streaming while the chat is busy); [canCancel] the last user message.
 */
@Composable
internal fun ChatMessage(vm: ChatViewModel, m: UiMsg, last: Boolean, canCancel: Boolean, onView: (Attachment) -> Unit) {
    if (m.isMarker) {
        Text(
            markerText(m), Modifier.fillMaxWidth().padding(vertical = 4.dp), textAlign = TextAlign.Center,
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }
    val mine = m.role == "user"
    val streaming = last && vm.busy && !mine
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        if (!mine) Row(verticalAlignment = Alignment.CenterVertically) {
            val brand = chatBrand(m.model)
            Icon(painterResource(brandIcon(brand)), null, Modifier.size(16.dp), tint = brandTint(brand))
            Spacer(Modifier.width(6.dp))
            Text(if (m.model.isBlank()) tr("Assistant") else replyName(m.model), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (m.searched) {
                Spacer(Modifier.width(6.dp))
                Icon(painterResource(R.drawable.ic_globe), tr("Web search"), Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        if (m.status.isNotBlank()) Text(tr(m.status), fontSize = 13.sp, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant)
        else if (streaming && m.text.isEmpty() && m.attachments.isEmpty()) Text(tr("Thinking…"), fontSize = 13.sp, fontStyle = FontStyle.Italic, color = MaterialTheme.colorScheme.onSurfaceVariant)
        m.attachments.toList().forEach { a ->
            Image(
                a.bitmap, tr("Picture — tap to view full screen"),
                Modifier.padding(vertical = 4.dp).sizeIn(maxWidth = 260.dp, maxHeight = 260.dp).clip(RoundedCornerShape(12.dp)).clickable { onView(a) },
                contentScale = ContentScale.Fit,
            )
        }
        if (m.text.isNotEmpty()) {
            val look = when {
                m.error -> MaterialTheme.colorScheme.error
                m.notice || m.isStep -> MaterialTheme.colorScheme.onSurfaceVariant
                else -> MaterialTheme.colorScheme.onSurface
            }
            val shown = if (m.error || m.notice) tr(m.text) else if (mine) m.text else cleanReply(m.text)
            Text(
                shown, color = look, fontSize = if (m.isStep) 13.sp else 16.sp,
                fontStyle = if (m.notice) FontStyle.Italic else FontStyle.Normal,
                modifier = (if (mine) Modifier.padding(start = 48.dp).clip(RoundedCornerShape(18.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant).clickable { m.showTime = !m.showTime }
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                else Modifier.clickable { m.showTime = !m.showTime }).testTag("msg:" + m.role),
            )
        } else if (!mine && !streaming && m.attachments.isEmpty() && m.status.isBlank()) {
            Text(tr("(empty reply)"), fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (m.showTime) Text(stamp(vm.getApplication<android.app.Application>(), m.time), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (m.details.isNotEmpty()) MsgDetails(m)
        if (m.sources.isNotEmpty()) MsgSources(m)
        // Replies show their actions once finished; the user's own messages when tapped.
        if (!streaming && !m.isStep && (if (mine) m.showTime else m.text.isNotBlank() || m.attachments.isNotEmpty())) MsgActions(vm, m, canCancel)
    }
}

/** "Switched to …" and the first-turn marker carry the raw model id; they show its agent name. */
private fun markerText(m: UiMsg): String = when {
    m.model.isNotBlank() && m.text == m.model -> replyName(m.model)
    m.model.isNotBlank() && m.text.startsWith("Switched to ") -> tr("Switched to ") + replyName(m.model)
    else -> m.text
}

/** The files that went with a message, folded under "Details". */
@Composable
private fun MsgDetails(m: UiMsg) {
    TextButton(onClick = { m.showDetails = !m.showDetails }) { Text(tr(if (m.showDetails) "Less" else "Details"), fontSize = 13.sp) }
    if (m.showDetails) m.details.toList().forEach { d ->
        val name = if (d.startsWith("file:")) d.removePrefix("file:").substringBefore('\n') else ""
        val body = if (d.startsWith("file:")) d.substringAfter('\n', "") else d
        Column(Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant).padding(10.dp)) {
            if (name.isNotEmpty()) Text("📄 $name", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(body, fontSize = 12.sp, maxLines = 30, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The web sources of a searched reply, folded; each opens in the browser. */
@Composable
private fun MsgSources(m: UiMsg) {
    val uri = LocalUriHandler.current
    TextButton(onClick = { m.showSources = !m.showSources }) {
        Text(if (m.showSources) tr("Sources ▴") else tr("Sources (%s) ▾").format(m.sources.size), fontSize = 13.sp)
    }
    if (m.showSources) m.sources.toList().forEach { s ->
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { runCatching { uri.openUri(s.url) } }.padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(s.title.ifBlank { s.url }, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(s.url, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Copy, read aloud, reply, forward, branch and search again; "cancel last" on the last user message. */
@Composable
private fun MsgActions(vm: ChatViewModel, m: UiMsg, canCancel: Boolean) {
    val clipboard = LocalClipboardManager.current
    val mine = m.role == "user"
    val who = if (mine) vm.speaker() else replyName(m.model)
    Row(horizontalArrangement = Arrangement.spacedBy(0.dp)) {
        if (m.text.isNotBlank()) MsgAct(painterResource(R.drawable.ic_copy), tr("Copy")) { clipboard.setText(AnnotatedString(cleanReply(m.text))) }
        if (!mine && m.text.isNotBlank()) {
            val reading = Speaker.speakingId == m.id
            MsgAct(painterResource(if (reading) R.drawable.ic_stop else R.drawable.ic_volume), tr(if (reading) "Stop reading" else "Read aloud")) {
                if (reading) Speaker.stop() else Speaker.speak(m.id, cleanReply(m.text), agentName(m.model))
            }
        }
        if (m.text.isNotBlank()) MsgAct(rememberVectorPainter(Icons.AutoMirrored.Filled.Reply), tr("Reply")) {
            vm.chatDraft = replyQuote(who, m.text) + vm.chatDraft
        }
        MsgAct(painterResource(R.drawable.ic_o_forward), tr("Forward to a chat…")) { vm.forwardPick = Forward(m.text, m.attachments.toList()) }
        if (!vm.busy) MsgAct(painterResource(R.drawable.ic_branch), tr("Branch into new chat")) { vm.branchFrom(m) }
        if (!mine && !m.searched && !vm.busy) MsgAct(painterResource(R.drawable.ic_globe), tr("Search the web")) { vm.searchAgain(m) }
        if (mine && canCancel) MsgAct(rememberVectorPainter(Icons.Default.Close), tr("Cancel last")) { vm.cancelLast() }
    }
}

@Composable
private fun MsgAct(icon: Painter, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp)) {
        Icon(icon, contentDescription = label, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
