/*
 * Shows a search over all chats, driven by ChatViewModel state: the query, a searching flag,
 * per-chat hits, per-message hits and an optional date range. The screen only renders that state.
 * Typing goes to vm.updateSearch, and the date dialog goes to vm.setDateRange. With a blank query
 * it lists the visible chats whose count is above zero, newest first; otherwise, once searching is
 * over, it shows chat rows followed by message rows. The date dialog turns the picker's UTC day
 * choices into local-day bounds through localDayBounds. Every row calls onOpen with a chat id and,
 * for hits, a message id to open at.
 */
package com.pelnono.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.TimeZone

/** Search all chats: matching chats with their hit counts, then the matching messages; each opens
 *  its chat at the message. With no words typed it lists the chats of the picked dates. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(vm: ChatViewModel, menuHidden: Boolean, onMenuToggle: () -> Unit, onBack: () -> Unit, onOpen: (chatId: String, messageId: String?) -> Unit) {
    // Whether DatesDialog is shown. It is not saved across configuration changes.
    var picking by remember { mutableStateOf(false) }
    // The application context is used only for date formatting.
    val ctx = vm.getApplication<android.app.Application>()
    Column(Modifier.fillMaxSize()) {
        // The menu button appears only while the side menu is hidden.
        TopAppBar(
            title = { Text(tr("Search All Chats"), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = {
                if (menuHidden) IconButton(onClick = onMenuToggle) { Icon(IconVisuals.menu(), contentDescription = tr("Menu")) }
            },
            actions = {
                IconButton(onClick = { picking = true }) { Icon(Icons.Default.DateRange, contentDescription = tr("Filter by date")) }
                IconButton(onClick = onBack) { Icon(Icons.Default.Close, contentDescription = tr("Close search")) }
            },
            windowInsets = WindowInsets(0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // Every edit goes to vm.updateSearch. The clear icon appears only for a non-empty query
        // and sends an empty string.
        OutlinedTextField(
            value = vm.searchQuery, onValueChange = { vm.updateSearch(it) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), singleLine = true,
            placeholder = { Text(tr("Search your chats"), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            leadingIcon = { Icon(painterResource(R.drawable.ic_search), contentDescription = null) },
            trailingIcon = { if (vm.searchQuery.isNotEmpty()) IconButton(onClick = { vm.updateSearch("") }) { Icon(Icons.Default.Close, contentDescription = tr("Clear")) } },
            shape = RoundedCornerShape(24.dp), colors = findBoxColors(),
        )
        // Read into locals so the null check below smart-casts from.
        val from = vm.dateFrom
        val to = vm.dateTo
        // The date banner shows only once a start date is set. Clear resets both ends to null.
        if (from != null) Row(Modifier.padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(dayRange(ctx, from, to), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.weight(1f))
            TextButton(onClick = { vm.setDateRange(null, null) }) { Text(tr("Clear date filter")) }
        }
        // A blank query is checked first, so "Searching…" and "No matches." apply only to a typed
        // query. For example, a blank query with a date set and no visible chats gives "No chats
        // on those dates."
        val note: String? = when {
            vm.searchQuery.isBlank() -> when {
                vm.visibleChats().isNotEmpty() -> null
                from != null -> "No chats on those dates."
                else -> "No saved chats yet."
            }
            vm.searching -> "Searching…"
            vm.chatHits.isEmpty() && vm.searchHits.isEmpty() -> "No matches."
            else -> null
        }
        // The note is an English key, translated here.
        if (note != null) Text(tr(note), Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        // weight(1f) gives the list the height left under the field and banner.
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
            if (vm.searchQuery.isBlank()) {
                // Chats whose count is zero are left out, and the rest are sorted by their last
                // update, newest first.
                items(vm.visibleChats().filter { it.count > 0 }.sortedByDescending { it.updatedAt }, key = { it.id }) { chat ->
                    ChatListRow(vm, title = chat.title, time = chat.updatedAt, note = chat.model, onClick = { onOpen(chat.id, null) })
                }
            } else if (!vm.searching) {
                // A chat opens at its newest matching message.
                items(vm.chatHits.toList(), key = { "c:" + it.id }) { hit ->
                    ChatListRow(vm, title = hit.title, time = hit.time, note = "${hit.count}",
                        onClick = { onOpen(hit.id, vm.searchHits.firstOrNull { it.chatId == hit.id }?.messageId) })
                }
                // The "c:" and "m:" prefixes keep chat-row and message-row keys from colliding in
                // the same list. toList takes a snapshot of the hit collection for this pass.
                items(vm.searchHits.toList(), key = { "m:" + it.chatId + it.messageId }) { hit ->
                    HitRow(stamp(ctx, hit.time) + " · " + hit.title, hit.snippet) { onOpen(hit.chatId, hit.messageId) }
                }
            }
        }
    }
    // Confirming closes the dialog first, then applies the range, which the view model uses for
    // the chat list.
    if (picking) DatesDialog(onDismiss = { picking = false }) { a, b -> picking = false; vm.setDateRange(a, b) }
}

/** A matching message: where and when above, the snippet below. */
@Composable
private fun HitRow(where: String, snippet: String, onClick: () -> Unit) = Column(
    Modifier.fillMaxWidth().padding(vertical = 2.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick).padding(12.dp),
) {
    // The chat title and time go on one line and are cut with an ellipsis.
    Text(where, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    // The snippet gets at most three lines.
    Text(snippet, fontSize = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
}

/** The picked days as shown above the results, e.g. "3 May – 9 May". */
private fun dayRange(ctx: android.content.Context, from: Long, to: Long?): String {
    // FORMAT_SHOW_DATE formats the day in the device's locale and time zone.
    val a = android.text.format.DateUtils.formatDateTime(ctx, from, android.text.format.DateUtils.FORMAT_SHOW_DATE)
    val b = to?.let { android.text.format.DateUtils.formatDateTime(ctx, it, android.text.format.DateUtils.FORMAT_SHOW_DATE) }
    // A missing end, or one that formats the same as the start, shows a single day, e.g. "3 May";
    // otherwise the two days are joined with a dash.
    return if (b == null || b == a) a else "$a – $b"
}

/** The date picker hands back UTC midnights; the range runs from the start of the first local
 *  day to the end of the last (one day when only a start is picked). */
private fun localDayBounds(startUtc: Long, endUtc: Long?): Pair<Long, Long> {
    // The picker's value is midnight UTC. Reading its fields in the local zone could give the
    // previous day; for example, 00:00 UTC on 3 May is 19:00 on 2 May at UTC−5. So the year, month
    // and day are read in UTC, and the same date is rebuilt at local midnight, with clear()
    // zeroing the time fields.
    fun localMidnight(utc: Long): Long {
        val u = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = utc }
        return Calendar.getInstance().apply {
            clear(); set(u.get(Calendar.YEAR), u.get(Calendar.MONTH), u.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }
    // With no end picked, the range is the start day alone.
    val endDay = localMidnight(endUtc ?: startUtc)
    // The next local midnight minus 1 ms is the last millisecond of the end day. Adding a calendar
    // day rather than a fixed 24 hours keeps 23- and 25-hour daylight-saving days correct.
    val end = Calendar.getInstance().apply { timeInMillis = endDay; add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis - 1
    return localMidnight(startUtc) to end
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DatesDialog(onDismiss: () -> Unit, onPick: (Long, Long) -> Unit) {
    // Starts with nothing picked. Show stays disabled until a start date exists, and the return
    // guard covers the same case.
    val state = rememberDateRangePickerState()
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(enabled = state.selectedStartDateMillis != null, onClick = {
                val start = state.selectedStartDateMillis ?: return@TextButton
                val (a, b) = localDayBounds(start, state.selectedEndDateMillis)
                onPick(a, b)
            }) { Text(tr("Show")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("Cancel")) } },
    ) {
        // weight(1f) lets the picker take the dialog's free height above the buttons.
        DateRangePicker(state, title = { Text(tr("Pick a day or a range"), Modifier.padding(start = 24.dp, top = 16.dp)) }, modifier = Modifier.weight(1f))
    }
}
