/*
 * Pins or unpins a session through the repository, reports the outcome and reverts the pin toggle
 * when the call fails.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun updateGroupPin(
    repository: ImRepository,
    chatId: String,
    enabled: Boolean,
    pinEnabled: MutableState<Boolean>,
    operationHint: MutableState<String>
) {
    val result = repository.setSessionTop(chatId = chatId, top = enabled)
    operationHint.value = if (result.isSuccess) {
        if (enabled) "已置顶聊天" else "已取消置顶"
    } else {
        // Sets the toggle opposite to the request, so a failed pin leaves it false.
        pinEnabled.value = !enabled
        result.exceptionOrNull()?.message ?: "设置失败"
    }
}
