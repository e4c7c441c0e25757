/*
 * Saves the media at the current preview URL to the gallery on the IO dispatcher, then reports
 * success or failure through operationHint.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMediaAndShowResult(
    context: Context,
    previewImageUrl: MutableState<String>,
    operationHint: MutableState<String>
) {
    val saved = withContext(Dispatchers.IO) {
        saveMessagesMediaToGallery(
            context,
            previewImageUrl.value,
            false
        )
    }
    // This runs back on the caller's context once withContext returns, so the hint is set off the
    // IO thread.
    operationHint.value = if (saved) "已保存到相册" else "保存失败"
}
