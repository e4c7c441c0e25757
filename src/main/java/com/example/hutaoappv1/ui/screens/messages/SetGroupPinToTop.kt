/*
 * Pins or unpins a chat through the repository and shows the outcome as a toast.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun setGroupPinToTop(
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
        // Rolls the toggle back on failure, so a failed unpin leaves pinEnabled true.
        pinEnabled.value = !enabled
        result.exceptionOrNull()?.message ?: "设置失败"
    }
    showToast(message)
}
