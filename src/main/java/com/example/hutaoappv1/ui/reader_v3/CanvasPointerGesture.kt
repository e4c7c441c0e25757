package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import com.example.hutaoappv1.ui.reader_v3.layout.CanvasReaderLayout

// A long press reports the text offset under the finger; a plain tap either goes to the
// active selection or opens the dp badge it hit. The tap is judged on its up in the Main pass,
// before the page around the text (pager, page curl) sees it, so a miss is left to that page.
suspend fun AwaitPointerEventScope.handleCanvasPointer(
    layout: CanvasReaderLayout?,
    isSelectionActive: Boolean,
    currentOnLongPress: State<(Int) -> Unit>,
    currentOnTapActive: State<() -> Unit>,
    currentOnDp: State<(Int) -> Unit>,
) {
    // requireUnconsumed is false so a press already consumed by another handler still starts a
    // gesture here.
    val down = awaitFirstDown(requireUnconsumed = false)
    var lift: PointerInputChange? = null
    // Null when the long-press timeout passes with the finger still down
    val ended = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { lift = waitForUpOrCancellation(); true }
    if (ended == null) {
        // With no layout yet, a long press reports offset 0.
        val index = layout?.offsetForPosition(down.position) ?: 0
        currentOnLongPress.value(index)
        // The lift that ends a long press is no tap for the page around the text
        waitForUpOrCancellation()?.consume()
        return
    }

    // A cancelled gesture returns null and ends here with no callback.
    val up = lift ?: return
    // While a selection is active, any tap goes to the selection handler and badges are not
    // checked.
    if (isSelectionActive) {
        up.consume()
        currentOnTapActive.value()
        return
    }

    // Badge hit areas are enlarged a little so small badges are easier to tap.
    val badge = layout?.dpBadges?.firstOrNull { box ->
        box.rect.inflate(10f).contains(up.position)
    } ?: return
    // The up event is consumed only when a badge was hit; misses stay unconsumed.
    up.consume()
    currentOnDp.value(badge.dpIndex)
}
