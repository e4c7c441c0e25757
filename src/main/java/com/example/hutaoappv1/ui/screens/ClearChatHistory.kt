/*
 * Clears a chat's stored history through the repository and shows the result as a hint, using the
 * error's message when it has one.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun clearChatHistory(
    repository: ImRepository,
    chatId: String,
    operationHint: MutableState<String>
) {
    repository.clearSession(chatId).fold(
        onSuccess = { operationHint.value = "已清空聊天记录" },
        onFailure = { operationHint.value = it.message ?: "清空失败" }
    )
}
