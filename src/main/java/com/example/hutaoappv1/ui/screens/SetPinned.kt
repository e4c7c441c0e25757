/*
 * Pins or unpins a chat through the repository and shows a hint describing the outcome.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun setPinned(
    repository: ImRepository,
    chatId: String,
    pinned: Boolean,
    pinEnabled: MutableState<Boolean>,
    operationHint: MutableState<String>
) {
    // On failure, pinEnabled is reset to the opposite of the requested value, so the switch no
    // longer shows the change.
    repository.setSessionTop(chatId, pinned).fold(
        onSuccess = {
            operationHint.value = if (pinned) "已置顶聊天" else "已取消置顶"
        },
        onFailure = {
            pinEnabled.value = !pinned
            operationHint.value = it.message ?: "设置失败"
        }
    )
}
