/*
 * Renders a scrollable card for choosing which agents answer in the current chat, reading and
 * writing all of its state through the ChatViewModel (alsoAsk, together, chatFirst, chatMode,
 * chatLead and the copy and agent methods). GroupPanel lists the main choice first, then the
 * offered choices without repeats, each as an AgentLine with its numbered copies indented beneath
 * it. The group settings appear only while alsoAsk is non-empty. Within them, the first-answer
 * picker shows only in turns mode and the lead picker only outside equal mode. A blank chatFirst
 * or chatLead is displayed as the main agent being chosen.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * "Choose who answers": bring agents into this chat (and numbered copies of them), take them out,
 * switch the main one, and for a group the reply mode, who answers first, the chat mode and its
 * lead, or let the main one answer alone.
 */
@Composable
internal fun GroupPanel(vm: ChatViewModel, choices: List<ModelChoice>) {
    // Listed first so that distinct() keeps the main agent at the top and drops any later equal
    // entry from choices.
    val main = vm.activeChoice()
    // Holds the last refusal from an AgentLine as an untranslated key. Each checkbox tap clears
    // it, and it is shown below the list in the error colour.
    var note by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().heightIn(max = 440.dp).padding(horizontal = 8.dp).clip(RoundedCornerShape(16.dp))
            .background(Appearance.card).verticalScroll(rememberScrollState()).padding(10.dp).testTag("groupPanel"),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Choose who answers"), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // Closing only clears vm.autoPanelOpen; whether the panel then leaves the screen is up
            // to its caller.
            IconButton(onClick = { vm.autoPanelOpen = false }) { Icon(Icons.Default.Close, tr("Close")) }
        }
        (listOf(main) + choices).distinct().forEach { c ->
            AgentLine(vm, c, c == main) { note = it }
            vm.copiesOf(c).forEach { copy ->
                Row(Modifier.padding(start = 48.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(replyName(copy.model), Modifier.weight(1f), fontSize = 14.sp)
                    IconButton(onClick = { vm.removeCopy(copy) }) { Icon(Icons.Default.Close, tr("Remove")) }
                }
            }
        }
        if (note.isNotBlank()) Text(tr(note), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        // With no extra agents the chat is not a group, so everything below is skipped by
        // returning from the Column lambda, the "only" button included.
        if (vm.alsoAsk.isEmpty()) return@Column
        // For example, main A with alsoAsk [B, A] gives [A, B]. The first and lead pickers offer
        // only agents that actually answer, not every offered choice.
        val agents = (listOf(main) + vm.alsoAsk).distinct()
        PanelLabel(tr("Reply mode"))
        PanelChips {
            PanelChip(tr("Together"), vm.together) { vm.together = true }
            PanelChip(tr("In turns"), !vm.together) { vm.together = false }
        }
        PanelSmall(tr(if (vm.together) "All agents reply at once" else "Agents respond one after another"))
        if (!vm.together) {
            PanelLabel(tr("Who answers first"))
            PanelChips {
                // A chip is selected when chatFirst names it or, while chatFirst is blank, when it
                // is the main agent, so with nothing picked the main one shows as first.
                agents.forEach { a ->
                    PanelChip(replyName(a.model), vm.chatFirst == a.model || (vm.chatFirst.isBlank() && a == main)) { vm.chatFirst = a.model }
                }
            }
        }
        // A blank chatMode counts as "equal" for both the selected chip and the description; the
        // view model value stays blank until a chip is tapped.
        val mode = vm.chatMode.ifBlank { "equal" }
        PanelLabel(tr("Chat mode"))
        PanelChips {
            PanelChip(tr("Equal"), mode == "equal", R.drawable.ic_mode_equal) { vm.chatMode = "equal" }
            PanelChip(tr("Boss"), mode == "boss", R.drawable.ic_mode_boss) { vm.chatMode = "boss" }
            PanelChip(tr("Discussion"), mode == "discussion", R.drawable.ic_mode_discussion) { vm.chatMode = "discussion" }
        }
        PanelSmall(tr(when (mode) {
            "boss" -> "One agent leads, the others comment briefly"
            "discussion" -> "The agents talk it over, then one reports back"
            else -> "Every agent answers in full"
        }))
        // Equal mode has no lead, so this row appears only for boss and discussion, labelled by
        // the role the lead plays there.
        if (mode != "equal") {
            PanelLabel(tr(if (mode == "boss") "Who leads" else "Who reports back"))
            PanelChips {
                agents.forEach { a ->
                    PanelChip(replyName(a.model), vm.chatLead == a.model || (vm.chatLead.isBlank() && a == main)) { vm.chatLead = a.model }
                }
            }
        }
        TextButton(onClick = { vm.answerAlone() }) { Text(tr("Use ") + replyName(main.model) + tr(" only")) }
    }
}

/** One agent: ticked when it answers in this chat; tapping the name makes it the main one. */
@Composable
private fun AgentLine(vm: ChatViewModel, c: ModelChoice, isMain: Boolean, onNote: (String) -> Unit) {
    // Controls this line's overflow menu and is remembered separately for each line.
    var open by remember { mutableStateOf(false) }
    val asked = vm.isAlsoAsked(c)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The main agent always shows ticked, even when it is not in alsoAsk. Unticking another
        // agent toggles it; unticking the main one asks vm.dropMain, and a false result sets the
        // note.
        Checkbox(checked = isMain || asked, onCheckedChange = {
            onNote("")
            if (!isMain) vm.toggleAlsoAsk(c)
            else if (!vm.dropMain()) onNote("Tick another model first: a chat needs one to answer it.")
        }, modifier = Modifier.testTag("agent:" + c.model))
        // Tapping the name of the main line does nothing; on any other line it switches the main
        // agent.
        Column(Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable { if (!isMain) vm.switchTo(c) }.padding(vertical = 6.dp)) {
            Text(replyName(c.model), maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 15.sp)
            if (isMain) Text(tr("Answering"), fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
        }
        // Offered on every line, the main one included; the copies then appear under this line
        // through vm.copiesOf.
        IconButton(onClick = { vm.addCopy(c) }) { Icon(Icons.Default.Add, tr("Another")) }
        // The overflow menu appears only for a ticked agent that is not the main one. Each item
        // closes the menu before calling the view model.
        if (asked && !isMain) Box {
            IconButton(onClick = { open = true }) { Icon(painterResource(R.drawable.ic_more), tr("More")) }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }, containerColor = MaterialTheme.colorScheme.surface) {
                DropdownMenuItem(text = { Text(tr("Answers first")) }, onClick = { open = false; vm.answerFirst(c) })
                DropdownMenuItem(text = { Text(tr("Take it out of this chat")) }, onClick = { open = false; vm.dropAgent(c.model) })
            }
        }
    }
}

@Composable
private fun PanelLabel(text: String) = Text(text, Modifier.padding(top = 10.dp, bottom = 2.dp), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)

@Composable
private fun PanelSmall(text: String) = Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun PanelChips(content: @Composable () -> Unit) {
    // The row scrolls sideways, so a long list of agent names stays on one line instead of
    // wrapping.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) { content() }
}

@Composable
private fun PanelChip(label: String, selected: Boolean, icon: Int? = null, onClick: () -> Unit) {
    // A null icon gives a null leadingIcon, so chips without one get no leading slot. The icon has
    // no content description because the label already names the chip.
    FilterChip(
        selected = selected, onClick = onClick,
        label = { Text(label, maxLines = 1) },
        leadingIcon = icon?.let { { Icon(painterResource(it), null, Modifier.size(16.dp)) } },
    )
}
