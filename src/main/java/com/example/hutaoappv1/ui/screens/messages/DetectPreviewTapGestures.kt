/*
 * Handles taps on the image preview. A long press sets showSaveSheet to true. A plain tap clears
 * previewImageUrl to close the preview, but only while the scale is at most 1.05, so tapping a
 * zoomed image does nothing.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPreviewTapGestures(
    showSaveSheet: MutableState<Boolean>,
    previewScale: MutableState<Float>,
    previewImageUrl: MutableState<String>
) {
    detectTapGestures(
        onLongPress = {
            writeShowSaveSheet(showSaveSheet, true)
        },
        onTap = {
            // A tap closes the preview only while the image is not zoomed in
            if (readPreviewScale(previewScale) <= 1.05f) {
                writePreviewImageUrl(previewImageUrl, "")
            }
        }
    )
}
