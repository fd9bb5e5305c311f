/*
 * Renders each PlusRow as a PlusLine with a translated label, with dividers between rows but none
 * before the first.
 */
package com.pelnono.chat

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

@Composable
internal fun PlusRowList(
    rows: List<PlusRow>,
    onDismiss: () -> Unit
) {
    rows.forEachIndexed { i, r ->
        if (i > 0) HorizontalDivider(color = LineGrey)
        PlusLine(tr(r.label), r.icon, r.vector) {
            // onDismiss runs before the row's own onClick.
            onDismiss(); r.onClick()
        }
    }
}
