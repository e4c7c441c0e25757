/*
 * Deletes a message's local copy through the repository and reports the outcome in a shared hint
 * state.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal class DeleteLocalMessageLambda(
    private val repository: ImRepository,
    private val message: MessagesChatMessage,
    private val operationHint: MutableState<String>
) {
    suspend fun execute() {
        val result = repository.deleteLocalFailedMessage(message.localId)
        // A failure shows the exception's message, or a fixed fallback text when that message is
        // null.
        operationHint.value = if (result.isSuccess) "已删除" else result.exceptionOrNull()?.message ?: "删除失败"
    }
}
