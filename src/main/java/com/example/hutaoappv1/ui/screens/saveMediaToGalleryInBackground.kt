/*
 * Runs the gallery save for the previewed video URL on the IO dispatcher and returns whether it
 * succeeded.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.hutaoappv1.ui.screens.messages.saveMessagesMediaToGallery

internal suspend fun saveMediaToGalleryInBackground(
    context: Context,
    previewVideoUrl: MutableState<String?>,
): Boolean = withContext(Dispatchers.IO) {
    // The URL is read inside the IO block, so the save uses its value at run time.
    saveMessagesMediaToGallery(context, readPreviewVideoUrl(previewVideoUrl), true)
}
