package com.example.hutaoappv1.ui.screens.messages

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.File

/**
 * 文本消息下载完成后的处理逻辑。
 *
 * @param cached     下载结果文件（null 表示失败）
 * @param onNavigateToLocalTextReader 内部文本阅读器导航回调
 * @param message    文本消息实体
 * @param textDownloadingMsgId 下载中的消息 ID（用于清空）
 * @param textDownloadProgress 下载进度（用于清空）
 * @param operationHint 操作提示文字（用于更新 UI 状态）
 */
internal suspend fun handleTextDownloadResult(
    cached: File?,
    onNavigateToLocalTextReader: (title: String, path: String) -> Unit,
    message: MessagesChatMessage,
    textDownloadingMsgId: MutableState<String>,
    textDownloadProgress: MutableState<Float>,
    operationHint: MutableState<String>
) {
    // Download state is cleared on both success and failure, so the progress indicator always
    // ends.
    textDownloadingMsgId.value = ""
    textDownloadProgress.value = 0f
    if (cached != null) {
        operationHint.value = ""
        // A blank title falls back to a generic label so the reader always gets a title.
        val title = message.title.ifBlank { "文本文件" }
        onNavigateToLocalTextReader(title, Uri.fromFile(cached).toString())
    } else {
        operationHint.value = "文本文件下载失败，点击可重试"
    }
}
