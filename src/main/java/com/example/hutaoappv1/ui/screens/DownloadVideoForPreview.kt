/*
 * Downloads a message video into the local cache while streaming progress into Compose state, then
 * hands the resulting file to applyVideoDownloadResult on the main thread.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.hutaoappv1.ui.screens.messages.cacheMessagesVideoFromUrlWithProgress

private suspend fun downloadVideoForPreview(
    context: Context,
    fid: String,
    remoteUrl: String,
    videoDownloadProgress: MutableState<Float>,
    videoDownloadingMsgId: MutableState<String>,
    previewVideoUrl: MutableState<String>,
    operationHint: MutableState<String>,
) {
    // Suspends until the download ends, with progress updates going through VideoProgressCallback;
    // a null file is treated as a failure downstream.
    val file = cacheMessagesVideoFromUrlWithProgress(
        context,
        fid,
        remoteUrl,
        VideoProgressCallback(videoDownloadProgress),
    )
    withContext(Dispatchers.Main) {
        applyVideoDownloadResult(file, videoDownloadingMsgId, videoDownloadProgress, previewVideoUrl, operationHint)
    }
}
