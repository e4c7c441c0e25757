package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Long press opens the save sheet at any zoom; a tap closes the preview only near unzoomed scale.
 */
internal suspend fun PointerInputScope.handlePreviewTapGestures(
    showSaveSheet: MutableState<Boolean>,
    previewScale: MutableState<Float>,
    previewImageUrl: MutableState<String>,
) {
    detectTapGestures(
        onLongPress = { showSaveSheet.value = true },
        // A tap closes the preview only while it is not zoomed in
        onTap = { if (previewScale.value <= 1.05f) previewImageUrl.value = "" },
    )
}
