/*
 * Waits for one press and, if it turns into a long press, reports the character offset under the
 * finger in the laid-out text.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.TextLayoutResult

suspend fun AwaitPointerEventScope.detectLongPressOffset(
    layoutResult: MutableState<TextLayoutResult?>,
    currentOnLongPress: State<(Int) -> Unit>
) {
    // requireUnconsumed = false lets detection start even when another handler already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    val longPress = awaitLongPressOrCancellation(down.id)
    longPress?.consume()
    if (longPress == null) return
    val pos = longPress.position
    // No callback fires while no text layout is available yet.
    val layout = layoutResult.value ?: return
    val offset = layout.getOffsetForPosition(pos)
    currentOnLongPress.value(offset)
}
