/*
 * Applies a finished preview video download to Compose state, showing the cached file or a failure
 * hint.
 */
package com.example.hutaoappv1.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

private fun applyVideoDownloadResult(
    file: File?,
    videoDownloadingMsgId: MutableState<String>,
    videoDownloadProgress: MutableState<Float>,
    previewVideoUrl: MutableState<String>,
    operationHint: MutableState<String>,
) {
    // Progress state is reset on both paths, so no message stays marked as downloading.
    videoDownloadingMsgId.value = ""
    videoDownloadProgress.value = 0f
    if (file != null) {
        previewVideoUrl.value = Uri.fromFile(file).toString()
    } else {
        operationHint.value = "视频下载失败"
    }
}
