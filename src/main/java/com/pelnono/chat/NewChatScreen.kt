/*
 * Builds the new-chat screen as a scrolling list of choices, all taken from the view model's model
 * choices grouped by provider. Desktop models are split again by host and server kind, and each of
 * those groups gives one entry. Every other provider gives one entry from its first model, and a
 * last entry opens settings. Each entry is drawn by Choice. Tapping it passes the chosen
 * ModelChoice to onStart, and pcName turns a host key into a readable PC name.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The "new chat" screen: a plain list of AI agents you can start a chat with.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatScreen(vm: ChatViewModel, showMenuButton: Boolean, onMenu: () -> Unit, onStart: (ModelChoice) -> Unit, onOpenSettings: () -> Unit) {
    // groupBy keeps providers and their choices in first-seen order, so each group's first element
    // is the earliest choice listed for that provider.
    val grouped = vm.modelChoices().groupBy { it.provider }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {},
            navigationIcon = {
                if (showMenuButton) IconButton(onClick = onMenu) {
                    Icon(painterResource(R.drawable.ic_menu), "Menu")
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
        )
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Name of the saved PC at the current desktop URL, else "This PC"
            val thisDevice = vm.settings.savedPcs().firstOrNull { it.url.equals(vm.settings.desktopUrl.trim(), ignoreCase = true) }?.name ?: tr("This PC")
            // One "start a chat" choice per PC and server kind among the desktop models,
            // shown as "<server> · <PC name>".
            grouped[Provider.DESKTOP]?.groupBy { c ->
                val host = if (c.model.startsWith("@")) c.model.substring(1).substringBefore('/') else ""
                // A model like "@box/llama3:8b" gives host "box" and rest "llama3:8b", and the
                // colon makes the key ("box", "ollama"). A plain "gpt-x" gives ("", "other").
                val rest = if (c.model.startsWith("@")) c.model.substringAfter('/') else c.model
                host to (if (rest.contains(':') || rest.startsWith("ollama/")) "ollama" else "other")
            }?.forEach { (key, list) ->
                val (host, what) = key
                // Groups from groupBy are never empty, so first() cannot throw, and only that
                // first model is offered for each host and kind.
                val first = list.first()
                val isHost = host.isNotEmpty()
                val brand = chatBrand(first.model)
                val server = if (what == "ollama") "Ollama" else tr("Your PC")
                // For the "other" kind this stays empty, and the filter below drops it, so the
                // subtitle shows only the model name.
                val run = if (what == "ollama") tr(if (isHost) "A model running on that computer" else "A model running on this computer") else ""
                // Hosted models lose their "@host/" prefix, so "@box/llama3:8b" is shown from
                // "llama3:8b".
                val modelName = if (isHost) first.model.substringAfter('/') else first.model
                // The click lambda is remembered with onStart and first as keys, so a new lambda
                // is made only when one of them changes.
                item { Choice(
                    title = "$server · ${pcName(thisDevice, vm, host)}",
                    under = listOf(run, prettyModelName(modelName)).filter { it.isNotBlank() }.joinToString(" · "),
                    icon = brandIcon(brand), tint = brandTint(brand),
                    onClick = remember(onStart, first) { { onStart(first) } }
                ) }
            }
            // Desktop was already expanded above, so it is skipped here and the other providers
            // follow in grouping order.
            grouped.forEach { (provider, list) ->
                if (provider == Provider.DESKTOP) return@forEach
                val first = list.firstOrNull() ?: return@forEach
                val brand = chatBrand(first.model)
                // LOCAL and CHATGPT get fixed labels; every other provider uses its own title.
                val label = when (provider) { Provider.LOCAL -> "Ollama Mobile"; Provider.CHATGPT -> "ChatGPT"; else -> provider.title }
                item { Choice(
                    title = label,
                    under = first.model,
                    icon = brandIcon(brand), tint = brandTint(brand),
                    onClick = remember(onStart, first) { { onStart(first) } }
                ) }
            }
            // One entry to add more agents
            item { Choice(
                title = "Add another AI agent",
                under = "Sign in, link a computer or download a model in Settings",
                icon = R.drawable.ic_flame,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                onClick = remember(onOpenSettings) { { onOpenSettings() } }
            ) }
        }
    }
}

// A PC's display name: this device for an empty key, else the known name for its address,
// else a saved PC whose URL contains the key, else the key itself.
private fun pcName(thisDevice: String, vm: ChatViewModel, key: String): String {
    if (key.isEmpty()) return thisDevice
    // The lookup uses the lowercased key, so a host typed in any case matches the same entry.
    PcNames.byUrl[key.lowercase()]?.let { return it }
    // This is a substring match, so the first saved PC whose URL contains the host wins, and a
    // short key may match more than one.
    val saved = vm.settings.savedPcs().firstOrNull { it.url.contains(key, ignoreCase = true) }
    return saved?.name ?: key
}

@Composable
private fun Choice(title: String, under: String, icon: Int, tint: Color, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the fill and the ripple are rounded.
    // padding comes last, so the whole card, padding included, takes taps.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
    ) {
        Icon(painterResource(icon), null, modifier = Modifier.size(24.dp), tint = tint)
        Spacer(Modifier.width(14.dp))
        // weight(1f) lets the text column take the width left after the icon and spacer.
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            // Capping the subtitle at one line keeps long model names from making one card taller
            // than the rest.
            Text(under, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
        }
    }
}
