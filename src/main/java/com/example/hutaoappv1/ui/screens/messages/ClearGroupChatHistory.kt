/*
 * Clears a chat session through the repository and reports the outcome through the supplied toast
 * callback.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun clearGroupChatHistory(
    repository: ImRepository,
    chatId: String,
    showToast: (String) -> Unit
) {
    val result = repository.clearSession(chatId)
    val message = if (result.isSuccess) {
        "已清空聊天记录"
    } else {
        // Prefers the exception's own message.
        result.exceptionOrNull()?.message ?: "清空失败"
    }
    showToast(message)
}
