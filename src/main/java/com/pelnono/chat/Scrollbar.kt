/*
 * Draws a thin draggable scrollbar and a floating pill that returns to the end of a LazyListState
 * inside a Box. The scrollbar sizes and places its thumb from the visible item count against the
 * total. It stores the measured track height while drawing and turns drag positions back into an
 * item index to scroll to. Drag jumps read that stored height, so they do nothing until the canvas
 * has drawn once. The pill shows only while the list can still scroll forward.
 */
package com.pelnono.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Custom thin scrollbar for the message list. Drag on it to jump to the matching position
 * in the list. Hidden for very short conversations.
 */
@Composable
fun BoxScope.ChatScrollbar(state: LazyListState, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Kept in state so the long-lived drag handler reads the latest drawn height rather than a
    // value captured when it was built.
    val trackHeight = remember { mutableFloatStateOf(0f) }

    val layout = state.layoutInfo
    val total = layout.totalItemsCount
    // Below eight items nothing is emitted at all.
    if (total < 8) return
    // At least 1, so the thumb ratio is never zero even before layout reports visible items.
    val visible = layout.visibleItemsInfo.size.coerceAtLeast(1)

    // Thumb height = visible / total × track, with a lower bound of 6% of the track.
    val thumbHeightRatio = (visible.toFloat() / total).coerceIn(0.06f, 1f)
    // The first visible index can run from 0 to total minus visible, so this is the scroll span;
    // at least 1 avoids dividing by zero. Example: 40 items with 10 visible gives a thumb ratio of
    // 0.25 and a maxIndex of 30, and a first index of 15 gives an offset ratio of 0.5.
    val maxIndex = (total - visible).coerceAtLeast(1)
    val thumbOffsetRatio = (state.firstVisibleItemIndex.toFloat() / maxIndex).coerceIn(0f, 1f)

    // Maps a thumb top position within the track to a list index and scrolls there.
    fun jumpTo(y: Float) {
        val track = trackHeight.value
        if (track <= 0f) return
        // The distance the thumb's top can travel. With a 400px track and a 0.25 ratio, room is
        // 300, so y = 150 gives target 0.5 and index 0.5 × 30 = 15.
        val room = track * (1f - thumbHeightRatio)
        val target = if (room <= 0f) 0f else (y / room).coerceIn(0f, 1f)
        scope.launch {
            // toInt truncates toward zero, and the clamp keeps the result a valid item index.
            val idx = (target * maxIndex).toInt().coerceIn(0, total - 1)
            state.scrollToItem(idx)
        }
    }

    // Rebuilt when these keys change so the gesture callbacks see the current ratio and counts;
    // pointerInput also takes it as a key, which restarts gesture detection with the new handler.
    val dragHandler = remember(state, thumbHeightRatio, scope, maxIndex, total) {
        PointerInputEventHandler {
            // Each move is consumed so other pointer handlers treat it as already used.
            detectVerticalDragGestures(
                onDragStart = { offset ->
                    // Snap the thumb so its center lands under the finger.
                    val track = trackHeight.value
                    val targetY = offset.y - (track * thumbHeightRatio / 2f)
                    jumpTo(targetY)
                },
                onVerticalDrag = { change, _ ->
                    change.consume()
                    val track = trackHeight.value
                    val targetY = change.position.y - (track * thumbHeightRatio / 2f)
                    jumpTo(targetY)
                },
            )
        }
    }

    // The 18dp-wide clipped area is the touch target, and only a 5dp bar is drawn inside it.
    Canvas(
        modifier = modifier
            .align(Alignment.CenterEnd)
            .fillMaxHeight()
            .padding(vertical = 4.dp)
            .width(18.dp)
            .clip(RoundedCornerShape(9.dp))
            .pointerInput(total, visible, dragHandler),
    ) {
        // Recording the height here is what lets jumpTo work; until the first draw it stays 0 and
        // jumps are ignored.
        trackHeight.value = size.height
        val barW = 5.dp.toPx()
        // Puts the bar 2dp in from the right edge of the touch area.
        val padX = size.width - barW - 2.dp.toPx()
        val thumbH = size.height * thumbHeightRatio
        // Uses the same travel span as jumpTo, so drawing and dragging map positions the same way.
        val thumbTop = (size.height - thumbH) * thumbOffsetRatio

        // A faint full-height track, with the orange thumb drawn over it next.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.08f),
            topLeft = Offset(padX, 0f),
            size = Size(barW, size.height),
            cornerRadius = CornerRadius(barW / 2f),
        )
        drawRoundRect(
            color = Color(0xFFFF7A1A).copy(alpha = 0.75f),
            topLeft = Offset(padX, thumbTop),
            size = Size(barW, thumbH),
            cornerRadius = CornerRadius(barW / 2f),
        )
    }
}

/**
 * Floating "jump to bottom" pill, shown only when we've scrolled away. Tap to scroll back to the
 * newest message.
 */
@Composable
fun BoxScope.JumpToBottom(
    state: LazyListState,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // derivedStateOf recomposes only when the boolean flips, not on every scroll frame; at the end
    // of the list it turns false and the pill hides.
    val showJump by remember(state) { derivedStateOf { state.canScrollForward } }
    val enter = fadeIn() + scaleIn(initialScale = 0.8f)
    val exit = fadeOut() + scaleOut(targetScale = 0.8f)

    AnimatedVisibility(
        visible = showJump,
        modifier = modifier.align(Alignment.BottomCenter).padding(bottom = 10.dp),
        enter = enter,
        exit = exit,
    ) {
        // Remembered so the click lambda keeps its identity across recompositions.
        val onClick = remember(scope, state) {
            {
                scope.launch {
                    // A huge offset lands at the very end of the last item.
                    val target = (state.layoutInfo.totalItemsCount - 1).coerceAtLeast(0)
                    state.animateScrollToItem(target, Int.MAX_VALUE / 2)
                }
                // launch returns a Job, so the block ends with Unit to give the () -> Unit type
                // Surface's onClick expects.
                Unit
            }
        }
        Surface(
            onClick = onClick,
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurface,
            shadowElevation = 4.dp,
        ) {
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, since the text label beside it already names the action.
                Icon(Icons.Default.KeyboardArrowDown, null, tint = Color(0xFFFF7A1A), modifier = Modifier.size(15.dp))
                Spacer(Modifier.width(5.dp))
                Text("Newest", style = MaterialTheme.typography.labelLarge, color = Color(0xFFFF7A1A), fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
