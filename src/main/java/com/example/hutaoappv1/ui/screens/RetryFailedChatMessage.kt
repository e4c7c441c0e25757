/*
 * Resends a failed chat message and shows the outcome in operationHint. Image, video and voice
 * messages are rebuilt from their saved local media URI and sent through retryFailedMediaMessage;
 * prepareMediaMessage runs on the IO dispatcher for this. Every other content type is retried by
 * local id alone.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryFailedChatMessage(
    message: ChatMessage,
    repository: ImRepository,
    context: Context,
    operationHint: MutableState<String>,
) {
    val result = when (message.contentType) {
        "image", "video", "voice" -> {
            val uri = message.localMediaUrl
                ?.takeIf { it.isNotBlank() }
                ?.let(Uri::parse)
            // A null or blank local URL fails here without calling the repository, because the
            // media cannot be read again.
            if (uri == null) {
                Result.failure(IllegalStateException("缺少本地媒体文件，无法重试"))
            } else {
                val prepared = withContext(Dispatchers.IO) {
                    prepareMediaMessage(context, uri, message)
                }
                if (prepared == null) {
                    Result.failure(IllegalStateException("媒体读取失败，无法重试"))
                } else {
                    repository.retryFailedMediaMessage(message.localId, prepared)
                }
            }
        }

        else -> repository.retryFailedMessage(message.localId)
    }
    operationHint.value = result.fold(
        onSuccess = { "已重新发送" },
        onFailure = { it.message ?: "重试失败" },
    )
}
