/*
 * Lists the PCs from pcsShown, with dividers between them. Each row shows a check when its PC is
 * visible, and tapping the row toggles that PC through togglePcShown.
 */
package com.pelnono.chat

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

@Composable
internal fun PlusSheetPcList(
    vm: ChatViewModel,
    active: String
) {
    vm.settingsVersion // recompose when a newly linked PC is saved
    vm.settings.pcsShown().forEachIndexed { i, pc ->
        if (i > 0) HorizontalDivider(color = LineGrey)
        val inUse = pc.url.equals(active, ignoreCase = true)
        // A PC whose url matches active ignoring case (for example "Box" against "box") always
        // shows the check and an "In use" suffix. It never reads pcShown or archiveVersion.
        val shown = if (inUse) true else {
            vm.archiveVersion // recompose when visibility flips
            vm.settings.pcShown(pc.url)
        }
        PlusLine(
            pc.name,
            R.drawable.ic_o_computer,
            null,
            pc.kind + if (inUse) " · " + tr("In use") else "",
            { ShownCheckIcon(shown) }
        ) { vm.togglePcShown(pc.url) }
    }
}
