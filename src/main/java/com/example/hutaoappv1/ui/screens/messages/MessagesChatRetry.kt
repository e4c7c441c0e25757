/*
 * Resends a chat message that failed to send, and wraps that as a click action for a failed
 * bubble. The suspend function picks the repository call by content type. It always ends by
 * writing a result text into the operation hint, which the chat screen shows as a snackbar. The
 * action class only launches it in a caller's scope.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Media messages are rebuilt from the local file before resending; every other content type is
 * retried by its local id alone.
 */
internal suspend fun retryFailedMessagesChatMessage(
    message: MessagesChatMessage,
    repository: ImRepository,
    context: Context,
    operationHint: MutableState<String>,
) {
    // Every branch yields a Result, so local failures and repository outcomes meet in the single
    // fold below.
    val result = when (message.contentType) {
        "image", "video", "voice" -> {
            // A blank local path counts as absent, so the retry fails without touching the repository.
            val uri = message.localMediaUrl.takeIf { it.isNotBlank() }?.let(Uri::parse)
            if (uri == null) {
                Result.failure(IllegalStateException("缺少本地媒体文件，无法重试"))
            } else {
                // The message is rebuilt from the local URI and its content type. A null result
                // means the media could not be read.
                val prepared = buildPreparedMessagesMediaMessage(context, uri, message.contentType)
                if (prepared == null) {
                    Result.failure(IllegalStateException("媒体读取失败，无法重试"))
                } else {
                    // Only this branch hands rebuilt media to the repository, together with the
                    // failed record's localId.
                    repository.retryFailedMediaMessage(message.localId, prepared)
                }
            }
        }

        else -> repository.retryFailedMessage(message.localId)
    }
    // The hint always changes: a fixed success text, or the error's own message with a generic
    // fallback.
    operationHint.value = result.fold(
        onSuccess = { "已重新发送" },
        onFailure = { it.message ?: "重试失败" },
    )
}

/** A failed bubble's 重发: each call starts a separate retry in the given scope. */
internal class RetryMessagesChatMessageAction(
    private val coroutineScope: CoroutineScope,
    private val message: MessagesChatMessage,
    private val repository: ImRepository,
    private val context: Context,
    private val operationHint: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The coroutine belongs to the given scope, so when the screen's remembered scope is
        // cancelled, a retry still running is cancelled with it.
        coroutineScope.launch { retryFailedMessagesChatMessage(message, repository, context, operationHint) }
    }
}
