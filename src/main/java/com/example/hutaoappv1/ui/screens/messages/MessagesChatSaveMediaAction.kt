/*
 * Saves the media at the current preview URL to the gallery in video mode and returns the helper's
 * Boolean result.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveMessagesMediaAction(
    context: Context,
    previewVideoUrl: MutableState<String>
): Boolean {
    return saveMessagesMediaToGallery(
        context = context,
        mediaUrl = previewVideoUrlOf(previewVideoUrl),
        videoMode = true
    )
}
