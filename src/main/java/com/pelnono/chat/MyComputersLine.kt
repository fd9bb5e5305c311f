/*
 * Builds a PlusLine row for "My computers" with the computer icon and a trailing chevron. Tapping
 * it only sets the caller-owned computers state to true and leaves any navigation to whoever reads
 * that state.
 */
package com.pelnono.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun MyComputersLine(
    now: String,
    computers: MutableState<Boolean>
) = PlusLine(
    tr("My computers"),
    R.drawable.ic_o_computer,
    null,
    now,
    { Icon(Icons.Default.ChevronRight, null, tint = MutedSlate) }
) { computers.value = true }
