package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Long press opens the save sheet at any zoom; a tap dismisses only while scale stays within 1.05,
 * so small zoom drift still counts as unzoomed.
 */
internal suspend fun PointerInputScope.detectFullscreenImageTaps(
    showSaveSheet: MutableState<Boolean>,
    onDismiss: () -> Unit,
    previewScale: MutableState<Float>
) {
    detectTapGestures(
        onLongPress = {
            showSaveSheet.value = true
        },
        onTap = {
            // A tap only closes the preview while the image is not zoomed in
            if (previewScale.value <= 1.05f) onDismiss()
        }
    )
}
