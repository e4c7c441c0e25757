/*
 * Loops the canvas pointer handling over gestures: awaitEachGesture starts a new round once all
 * pointers lift, and each round runs handleCanvasPointer with the same layout and selection flag.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderLayout

suspend fun PointerInputScope.detectCanvasGestures(
    layout: CanvasReaderLayout?,
    isSelectionActive: Boolean,
    currentOnLongPress: State<(Int) -> Unit>,
    currentOnTapActive: State<() -> Unit>,
    currentOnDp: State<(Int) -> Unit>,
) {
    awaitEachGesture {
        // The callbacks are read through State.value only when they fire, so a replaced lambda
        // takes effect without restarting this loop.
        handleCanvasPointer(
            layout = layout,
            isSelectionActive = isSelectionActive,
            currentOnLongPress = currentOnLongPress,
            currentOnTapActive = currentOnTapActive,
            currentOnDp = currentOnDp,
        )
    }
}
