/*
 * Sends one voice file to a chat as a media message. It passes mediaSending with true before any
 * work and with false on both the read-failure return and the normal end. The file becomes an
 * attachment off the caller's thread, and problems are reported through operationHint.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.hutaoappv1.ui.screens.messages.buildPreparedMessagesMediaMessage

class AudioSendJob(
    private val repository: ImRepository,
    private val chatId: String,
    private val mediaSending: MutableState<Boolean>,
    private val context: Context,
    private val uri: Uri,
    private val operationHint: MutableState<String?>
) {
    suspend fun run() {
        messageChatScreenLambda118(mediaSending, true)
        // Reading the file runs on Dispatchers.IO; a null attachment means the uri could not be
        // prepared.
        val attachment = withContext(Dispatchers.IO) {
            buildPreparedMessagesMediaMessage(context, uri, "voice")
        }
        // The flag is handed false before this early return, matching the reset at the end of the
        // method.
        if (attachment == null) {
            messageChatScreenLambda48(operationHint, "语音读取失败，请换一个文件重试")
            messageChatScreenLambda118(mediaSending, false)
            return
        }
        repository.sendMediaMessage(chatId, attachment).onFailure { error ->
            // The generic hint is only used when the failure carries no message
            messageChatScreenLambda48(operationHint, error.message ?: "语音发送失败")
        }
        // Reached after a successful send and after a failed Result alike, so the flag is reset
        // either way.
        messageChatScreenLambda118(mediaSending, false)
    }
}
