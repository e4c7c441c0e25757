/*
 * Lets a downward drag dismiss the video preview: downward movement adds to a shared offset that
 * never goes below zero, and releasing past 100 closes the preview, while release or cancel always
 * resets the offset to zero.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handlePreviewDrag(
    dragOffsetY: MutableState<Float>,
    mediaPlayerRef: MutableState<MediaPlayer?>,
    previewVideoUrl: MutableState<String>
) {
    detectVerticalDragGestures(
        onDragEnd = {
            if (dragOffsetYOf(dragOffsetY) > 100f) {
                closeVideoPreview(mediaPlayerRef, previewVideoUrl)
            }
            setDragOffsetY(dragOffsetY, 0f)
        },
        onDragCancel = { setDragOffsetY(dragOffsetY, 0f) },
        onVerticalDrag = { change: PointerInputChange, dragAmount ->
            if (dragAmount > 0f) {
                change.consume()
                setDragOffsetY(dragOffsetY, (dragOffsetYOf(dragOffsetY) + dragAmount).coerceAtLeast(0f))
            }
        }
    )
}
