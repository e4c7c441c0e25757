/*
 * Supports swipe-down dismissal of an image preview. Downward drags build up dragOffsetY. On
 * release, the preview closes by clearing previewImageUrl if the offset exceeds 100 and the scale
 * is at most 1.05. The offset then returns to zero.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handlePreviewVerticalDrag(
    dragOffsetY: MutableState<Float>,
    previewScale: MutableState<Float>,
    previewImageUrl: MutableState<String>,
) {
    detectVerticalDragGestures(
        onDragEnd = {
            // Dismiss the preview when dragged down far enough while not zoomed in
            if (dragOffsetY.value > 100f && previewScale.value <= 1.05f) {
                previewImageUrl.value = ""
            }
            dragOffsetY.value = 0f
        },
        onDragCancel = {
            dragOffsetY.value = 0f
        },
        onVerticalDrag = { change, dragAmount ->
            if (previewScale.value <= 1.05f && dragAmount > 0f) {
                // Only downward drags at near-1x scale are consumed, so upward drags and drags on
                // a zoomed image stay available to other gesture handlers.
                change.consume()
                dragOffsetY.value = (dragOffsetY.value + dragAmount).coerceAtLeast(0f)
            }
        },
    )
}
