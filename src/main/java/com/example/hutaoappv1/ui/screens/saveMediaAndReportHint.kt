/*
 * Saves the previewed media to the gallery off the main thread, then sets a hint chosen by whether
 * the save succeeded.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun saveMediaAndReportHint(
    context: Context,
    previewVideoUrl: MutableState<String?>,
    operationHint: MutableState<String?>,
) {
    val saved = saveMediaToGalleryInBackground(context, previewVideoUrl)
    setOperationHint(operationHint, if (saved) "已保存到相册" else "保存失败")
}
