/*
 * Returns the play URL from resolveBbsVideoPlayUrl and forwards each reported progress value into
 * downloadProgress. Because the callback suspends, each report waits until the main-thread write
 * is done.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resolveBbsVideoUrl(
    context: Context,
    sourceUrl: String,
    downloadProgress: MutableState<Float>
): String {
    return resolveBbsVideoPlayUrl(context, sourceUrl) { p ->
        // 下载进度回调切回主线程再写入 Compose 状态
        withContext(Dispatchers.Main) {
            downloadProgress.value = p
        }
    }
}
