/*
 * Reads an image from a content Uri, decodes it on the IO dispatcher and passes it to
 * ReadingBgManager for upload, with isUploadingState true meanwhile.
 */
package com.example.hutaoappv1.ui.reader

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CustomBgUploadAction(
    private val isUploadingState: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri
) {
    suspend operator fun invoke() {
        isUploadingState.value = true
        try {
            val bitmap = withContext(Dispatchers.IO) {
                val stream = context.contentResolver.openInputStream(uri)
                val decoded = BitmapFactory.decodeStream(stream)
                stream?.close()
                decoded
            }
            // An image that fails to decode yields null and is skipped without uploading.
            if (bitmap != null) {
                ReadingBgManager.uploadBg(bitmap)
            }
        } catch (e: Exception) {
            // a failed upload only clears the uploading flag below
        }
        // Reached after success or a caught failure, so the flag always resets.
        isUploadingState.value = false
    }
}
