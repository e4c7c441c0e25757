/*
 * Sends a user-picked audio file as a chat message, setting a sending flag for the duration and
 * reporting failures through a hint string.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendAudioPick(
    context: Context,
    uri: Uri,
    repository: ImRepository,
    chatId: String,
    mediaSending: MutableState<Boolean>,
    operationHint: MutableState<String>,
) {
    takeMessagesPersistableReadPermission(context, uri)
    mediaSending.value = true
    // Preparation runs on the IO dispatcher so the file read stays off the caller's thread.
    val message = withContext(Dispatchers.IO) {
        prepareAudioMessage(context, uri)
    }
    // A null result means the audio could not be prepared, so the flag is cleared before the early
    // return.
    if (message == null) {
        operationHint.value = "语音读取失败，请换一个文件重试"
        mediaSending.value = false
        return
    }
    repository.sendMediaMessage(chatId, message).onFailure { error ->
        operationHint.value = error.message ?: "语音发送失败"
    }
    // Reached after both a successful and a failed send.
    mediaSending.value = false
}
