/*
 * Pins or unpins a session through the repository and toasts the result. On failure the caller's
 * pin switch is set back to the opposite of the requested value.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun setSessionPin(
    repository: ImRepository,
    chatId: String,
    enabled: Boolean,
    showToast: (String) -> Unit,
    pinEnabled: MutableState<Boolean>
) {
    val result = repository.setSessionTop(chatId, enabled)
    val message = if (result.isSuccess) {
        if (enabled) "已置顶聊天" else "已取消置顶"
    } else {
        // Roll the switch back on failure
        pinEnabled.value = !enabled
        result.exceptionOrNull()?.message ?: "设置失败"
    }
    showToast(message)
}
