/*
 * Handles vertical drags on the image preview. While the scale is at most 1.05, downward drags add
 * to dragOffsetY, and a release past 100 closes the preview by clearing previewImageUrl. Ending or
 * cancelling a drag always resets the offset to zero.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPreviewDragGestures(
    dragOffsetY: MutableState<Float>,
    previewScale: MutableState<Float>,
    previewImageUrl: MutableState<String>
) {
    detectVerticalDragGestures(
        onDragEnd = {
            // Dragging down far enough while not zoomed in closes the preview
            if (readDragOffsetY(dragOffsetY) > 100f && readPreviewScale(previewScale) <= 1.05f) {
                writePreviewImageUrl(previewImageUrl, "")
            }
            writeDragOffsetY(dragOffsetY, 0f)
        },
        onDragCancel = { writeDragOffsetY(dragOffsetY, 0f) },
        onVerticalDrag = { change, dragAmount ->
            if (readPreviewScale(previewScale) <= 1.05f) {
                // Upward drags are neither consumed nor applied. The coerceAtLeast keeps the
                // offset at zero or more, so the preview never moves above its start position.
                if (dragAmount > 0) {
                    change.consume()
                    writeDragOffsetY(dragOffsetY, (readDragOffsetY(dragOffsetY) + dragAmount).coerceAtLeast(0f))
                }
            }
        }
    )
}
