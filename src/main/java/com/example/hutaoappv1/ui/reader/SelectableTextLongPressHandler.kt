package com.example.hutaoappv1.ui.reader

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.TextLayoutResult

/**
 * Detect a long-press and dispatch the selection callback.
 */
internal suspend fun AwaitPointerEventScope.awaitLongPressAndInvoke(
    layoutResultState: MutableState<TextLayoutResult?>,
    onLongPressState: State<(Int) -> Unit>,
) {
    // Do NOT consume the initial down for scrolling/long-press detection
    val down = awaitFirstDown(requireUnconsumed = false)
    // Returns null when the pointer lifts or is consumed before the long-press timeout, leaving
    // the down unconsumed for scrolling.
    val longPress = awaitLongPressOrCancellation(down.id)
    if (longPress != null) {
        // Consume only after a successful long-press
        longPress.consume()
        // Without a layout result yet there is no offset to map to, so the long-press is dropped
        // silently.
        val offset = layoutResultState.value?.getOffsetForPosition(longPress.position)
        if (offset != null) {
            onLongPressState.value.invoke(offset)
        }
    }
}
