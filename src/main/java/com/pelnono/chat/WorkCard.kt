/*
 * Draws one side-menu card as a full-width, rounded, clickable row holding an icon and two
 * one-line labels run through tr. Nothing is stored: [selected] alone picks the colours, using the
 * theme's surfaceVariant fill and primary border when set, and the Appearance card and edge
 * colours otherwise.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A workspace card in the side menu; [title] and [subtitle] come in English and are translated
 *  here. [selected] highlights the card of the open route. */
@Composable
internal fun WorkCard(icon: Int, title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // The same shape is passed to clip and to border, so the fill, the tap ripple and the outline
    // all follow the 14 dp corners.
    val shape = RoundedCornerShape(14.dp)
    // Clip comes before background and clickable so neither paints outside the rounded corners;
    // padding comes after clickable so the padded area also takes taps.
    Row(
        Modifier.fillMaxWidth().clip(shape)
            .background(if (selected) MaterialTheme.colorScheme.surfaceVariant else Appearance.card)
            .border(1.dp, if (selected) MaterialTheme.colorScheme.primary else Appearance.edge, shape)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(painterResource(icon), null, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // The weight gives the text column all the width left after the icon and spacer, so
        // maxLines = 1 with an ellipsis cuts long labels instead of pushing the card wider.
        Column(Modifier.weight(1f)) {
            Text(tr(title), fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(tr(subtitle), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
