/*
 * Clears a chat session through the repository and writes the outcome into a shared hint state.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun clearGroupChatSession(
    repository: ImRepository,
    chatId: String,
    operationHint: MutableState<String>
) {
    val result = repository.clearSession(chatId)
    operationHint.value = if (result.isSuccess) {
        "已清空聊天记录"
    } else {
        // Falls back to a fixed text when the failure carries no message.
        result.exceptionOrNull()?.message ?: "清空失败"
    }
}
