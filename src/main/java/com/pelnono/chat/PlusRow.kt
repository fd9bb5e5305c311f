package com.pelnono.chat

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An extra row in the "+" sheet. The label is English and is translated where it is shown; the
 * row has a drawable [icon] or a [vector].
 */
class PlusRow(val label: String, val icon: Int?, val vector: ImageVector?, val onClick: () -> Unit)
