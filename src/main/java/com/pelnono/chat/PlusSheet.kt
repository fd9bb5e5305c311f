/*
 * Shows the bottom sheet behind the "+" button. One local flag switches it between a main panel
 * and a list of saved computers. The main panel has quick tiles for camera, photos and, if given,
 * files, then a row that opens the computers list, then the caller's extra rows. PlusCard and
 * PlusTile draw the grey rounded containers, and PlusLine draws each tappable row. Tile and
 * extra-row taps call onDismiss before their own action, while a computer tap only changes the
 * desktop URL and leaves the sheet open.
 */
package com.pelnono.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.DesktopWindows
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * These are getters, not stored values, so each read takes the current Appearance colour and a
 * theme change shows on the next recomposition.
 */
private val sheetGrey: Color get() = Appearance.sheet
private val cardGrey: Color get() = Appearance.card
private val edgeGrey: Color get() = Appearance.edge
private val lineGrey: Color get() = Appearance.line
/**
 * The colour of the dot that marks the active computer depends on Appearance.dark.
 */
private val dotGrey: Color get() = Color(if (Appearance.dark) 0xFF3A3A3E else 0xFFEDEEF0)

/** Bottom sheet behind the "+" button: quick action tiles, the saved computers and the extra
 *  [rows]. [onFiles] adds a "Files" tile when non-null. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlusSheet(
    vm: ChatViewModel,
    onDismiss: () -> Unit,
    onCamera: () -> Unit,
    onPhotos: () -> Unit,
    onFiles: (() -> Unit)?,
    rows: List<PlusRow>,
) {
    // skipPartiallyExpanded opens the sheet straight to full height, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Whether the sheet shows the computers list instead of the main panel.
    var computersShown by remember { mutableStateOf(false) }
    // With Dp.Unspecified as sheetMaxWidth, the sheet spans the whole screen width instead of
    // being capped.
    ModalBottomSheet(
        onDismissRequest = onDismiss, sheetState = sheetState,
        sheetMaxWidth = Dp.Unspecified,
        containerColor = sheetGrey,
    ) {
        // Vertical scrolling keeps long lists of computers or rows reachable, and
        // navigationBarsPadding keeps the last item above the system navigation bar.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).navigationBarsPadding()) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // In the computers list the leading button goes back to the main panel without
                // closing the sheet. On the main panel it closes the sheet.
                if (computersShown) {
                    IconButton(onClick = { computersShown = false }) {
                        Icon(Icons.Default.CheckCircle, contentDescription = null,
                            tint = MutedSlate, modifier = Modifier.size(24.dp))
                    }
                } else IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = null, tint = MutedSlate)
                }
                // The title is empty on the main panel. weight(1f) gives the text the space
                // between the button and the spacer, so centred text sits mid-row.
                Text(
                    if (computersShown) tr("My computers") else "", modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold, fontSize = 18.sp, textAlign = TextAlign.Center,
                )
                // Balances the leading icon button on the other side, so the centred title stays
                // in the middle of the row.
                Spacer(Modifier.width(48.dp))
            }
            Spacer(Modifier.size(12.dp))

            if (computersShown) {
                val active = vm.settings.desktopUrl.trim()
                PlusCard {
                    // The divider goes only before items after the first, so three computers get
                    // two dividers.
                    vm.settings.pcsShown().forEachIndexed { index, pc ->
                        if (index > 0) HorizontalDivider(color = lineGrey)
                        val isActive = pc.url.equals(active, ignoreCase = true)
                        PlusLine(pc.name, vector = Icons.Outlined.DesktopWindows,
                            end = {
                                if (isActive) Box(Modifier.size(10.dp).clip(CircleShape).background(dotGrey))
                            },
                            onClick = { vm.setDesktopUrl(pc.url) })
                    }
                }
            } else {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // onDismiss runs first, so the sheet is asked to close before the camera
                    // action starts.
                    PlusTile(tr("Camera"), R.drawable.ic_o_camera, Modifier.weight(1f)) { onDismiss(); onCamera() }
                    PlusTile(tr("Photos"), R.drawable.ic_o_photos, Modifier.weight(1f)) { onDismiss(); onPhotos() }
                    // The Files tile appears only when a callback is given. Each tile has
                    // weight(1f), so two or three tiles share the width equally.
                    if (onFiles != null) {
                        PlusTile(tr("Files"), R.drawable.ic_o_file, Modifier.weight(1f)) { onDismiss(); onFiles() }
                    }
                }
                // With no saved computers, the "My computers" row is left out entirely.
                val pcs = vm.settings.pcsShown()
                if (pcs.isNotEmpty()) {
                    Spacer(Modifier.size(12.dp))
                    // Name of the saved computer that matches the current desktop URL.
                    val now = pcs.firstOrNull {
                        // Same trim and case-insensitive match as the list. With no match the name
                        // is "", which PlusLine treats as blank and shows no sub line.
                        it.url.equals(vm.settings.desktopUrl.trim(), ignoreCase = true)
                    }?.name ?: ""
                    PlusCard {
                        PlusLine(tr("My computers"), vector = Icons.Outlined.DesktopWindows, sub = now,
                            onClick = { computersShown = true })
                    }
                }
                // The card of extra rows is shown only when the caller passes at least one row.
                if (rows.isNotEmpty()) {
                    Spacer(Modifier.size(12.dp))
                    PlusCard {
                        rows.forEachIndexed { index, row ->
                            if (index > 0) HorizontalDivider(color = lineGrey)
                            // Both icon and vector are passed on, and PlusLine draws the icon if
                            // both are set.
                            PlusLine(row.label, row.icon, row.vector, onClick = { onDismiss(); row.onClick() })
                        }
                    }
                }
            }
            // Leaves room below the last card.
            Spacer(Modifier.size(20.dp))
        }
    }
}

/** Rounded grey card with a thin edge that stacks [content] vertically. */
@Composable
private fun PlusCard(content: @Composable () -> Unit) {
    // Clipping before the background keeps the fill inside the rounded corners, and the border
    // uses the same shape.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(cardGrey)
            .border(1.dp, edgeGrey, RoundedCornerShape(18.dp)),
    ) {
        content()
    }
}

/** Quick tile — image + label stacked in a rounded-corner grey card. */
@Composable
private fun PlusTile(label: String, icon: Int, modifier: Modifier, onClick: () -> Unit) {
    // clickable comes after clip, so the ripple stays inside the rounded shape. Padding comes
    // after clickable, so the whole tile, padding included, reacts to taps.
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(cardGrey)
            .border(1.dp, edgeGrey, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The drawable is tinted with the theme's primary colour, like the row icons in PlusLine.
        Icon(painterResource(icon), contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(30.dp))
        Spacer(Modifier.size(10.dp))
        Text(label, fontSize = 16.sp)
    }
}

/** One tappable row: a drawable [icon] or a [vector] icon, the label with an optional [sub]
 *  line, and the trailing [end] slot. */
@Composable
internal fun PlusLine(
    label: String, icon: Int? = null, vector: ImageVector? = null, sub: String = "",
    end: @Composable () -> Unit = { Icon(Icons.Default.KeyboardArrowRight, contentDescription = null, tint = MutedSlate) },
    onClick: () -> Unit,
) {
    // clickable comes before the padding, so taps anywhere in the padded row count.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        val ink = MaterialTheme.colorScheme.primary
        // A drawable icon wins over a vector. With neither, no icon is drawn, but the 14dp spacer
        // is still added.
        if (icon != null) {
            Icon(painterResource(icon), contentDescription = null, tint = ink, modifier = Modifier.size(24.dp))
        } else if (vector != null) {
            Icon(vector, contentDescription = null, tint = ink, modifier = Modifier.size(24.dp))
        }
        Spacer(Modifier.width(14.dp))
        // weight(1f) makes the label column fill the space, pushing the end slot to the far edge.
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 16.sp)
            // The sub line appears only when sub is not blank, so "" or whitespace hides it.
            if (sub.isNotBlank()) Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // The default end slot is a right arrow. The computers list replaces it with the dot or
        // with nothing.
        end()
    }
}
