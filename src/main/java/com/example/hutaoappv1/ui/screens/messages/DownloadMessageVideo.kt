/*
 * Caches a message video from its remote URL while pushing download progress into state, then on
 * the main thread clears the downloading marker and progress and either sets the local file's URI
 * for preview or shows a failure hint.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadMessageVideo(
    context: Context,
    fid: String,
    remoteUrl: String,
    videoDownloadProgress: MutableState<Float>,
    videoDownloadingMsgId: MutableState<String>,
    previewVideoUrl: MutableState<String>,
    operationHint: MutableState<String>,
) {
    val localFile = cacheMessagesVideoFromUrlWithProgress(
        context,
        fid,
        remoteUrl,
        { setVideoDownloadProgress(videoDownloadProgress, it) },
    )
    // The resets run before the branch, so both a finished and a failed download clear the
    // downloading id and drop the progress to zero; a null file means the download failed.
    withContext(Dispatchers.Main) {
        setVideoDownloadingMsgId(videoDownloadingMsgId, "")
        setVideoDownloadProgress(videoDownloadProgress, 0f)
        if (localFile != null) {
            setPreviewVideoUrl(previewVideoUrl, Uri.fromFile(localFile).toString())
        } else {
            setOperationHint(operationHint, "视频下载失败")
        }
    }
}
