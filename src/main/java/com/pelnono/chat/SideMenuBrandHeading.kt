package com.pelnono.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.SideMenuBrandHeading(brand: String, vm: ChatViewModel, folded: Boolean, onGo: (String) -> Unit) {
        val brandIcon = brandIcon(brand)
        // Only the Ollama Remote group carries PC-kind logos: the distinct kinds of the saved
        // PCs its @host models route to (host matched case-insensitively against the PC url).
        val remoteKinds = if (brand != "Ollama Remote") null else
            vm.modelChoices()
                .filter { chatBrand(it.model) == "Ollama Remote" && it.model.startsWith("@") }
                .mapNotNull { c ->
                    vm.settings.savedPcs()
                        .firstOrNull { it.url.equals(c.model.substring(1).substringBefore('/'), ignoreCase = true) }
                        ?.kind
                }
                .distinct()
                .joinToString("|")
                .takeIf { it.isNotBlank() }
        val toggleBrand = remember(vm, brand) { { vm.toggleFold(brand) } }
        // Records the brand before navigating to the "brand" route. Keyed on brand, so each
        // heading keeps its own lambda.
        val openBrand   = remember(vm, brand, onGo) { { vm.brandOpen = brand; onGo(Screen.BRAND) } }
        // logoKinds is null for other brands, or when no @host model matches a saved PC. Otherwise
        // it holds the distinct kinds joined by "|".
        ChatGroupHeading(
                brand, brandIcon, null, folded,
                onToggle = toggleBrand,
                logoKinds = remoteKinds,
                onHeaderClick = openBrand,
            )
}
