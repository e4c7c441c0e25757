/*
 * Tracks downward vertical drags in shared state so an unzoomed fullscreen image can follow the
 * finger, then dismisses it if the swipe was long enough when released.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectFullscreenImageDrag(
    dragOffsetY: MutableState<Float>,
    previewScale: MutableState<Float>,
    onDismiss: () -> Unit
) {
    detectVerticalDragGestures(
        onDragEnd = {
            // Dismiss after a long enough downward swipe on an unzoomed image
            if (dragOffsetY.value > 100f && previewScale.value <= 1.05f) onDismiss()
            dragOffsetY.value = 0f
        },
        onDragCancel = { dragOffsetY.value = 0f },
        onVerticalDrag = { change, dragAmount ->
            if (previewScale.value <= 1.05f && dragAmount > 0f) {
                // Consuming the change stops other pointer handlers from also acting on this drag,
                // while upward or zoomed drags pass through.
                change.consume()
                // Adds up downward movement: drags of 30 and 90 reach 120, which is above 100, so
                // release calls onDismiss.
                dragOffsetY.value = (dragOffsetY.value + dragAmount).coerceAtLeast(0f)
            }
        }
    )
}
