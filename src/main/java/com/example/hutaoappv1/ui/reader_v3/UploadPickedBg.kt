/*
 * Decodes a user-picked image off the main thread and uploads it as a new background, raising
 * isUploading for the whole operation.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadPickedBg(
    isUploading: MutableState<Boolean>,
    context: Context,
    uri: Uri,
) {
    isUploading.value = true
    try {
        val bmp = withContext(Dispatchers.IO) { decodeBitmapFromUri(context, uri) }
        if (bmp != null) {
            ReadingBgManager.uploadBg(bmp)
        }
    } catch (e: Exception) {
    }
    // Runs after a success, a null decode or a caught exception, so the flag clears then.
    isUploading.value = false
}
