/*
 * Clears a chat session's history through the repository and toasts the outcome, preferring the
 * exception's message on failure.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun clearChatSession(
    repository: ImRepository,
    chatId: String,
    showToast: (String) -> Unit
) {
    val result = repository.clearSession(chatId)
    val message = if (result.isSuccess) {
        "已清空聊天记录"
    } else {
        result.exceptionOrNull()?.message ?: "清空失败"
    }
    showToast(message)
}
