/*
 * Reads a picked gallery image off the main thread and uploads it as a custom background, with a
 * busy flag raised while this runs.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadCustomBgFromGallery(
    isUploading: MutableState<Boolean>,
    context: Context,
    uri: Uri
) {
    isUploading.value = true
    try {
        // Decoding runs on the IO dispatcher, and a null bitmap skips the upload without any
        // message.
        val bitmap = withContext(Dispatchers.IO) {
            readGalleryBitmap(context, uri)
        }
        if (bitmap != null) {
            ReadingBgManager.uploadBg(bitmap)
        }
    } catch (_: Exception) {
        // Failures are ignored; the uploading flag is cleared below either way.
    }
    isUploading.value = false
}
