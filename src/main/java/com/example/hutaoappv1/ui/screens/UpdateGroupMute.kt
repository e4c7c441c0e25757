/*
 * Sets a session's notify level from the mute toggle, reports the outcome and reverts the toggle
 * when the call fails.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun updateGroupMute(
    repository: ImRepository,
    chatId: String,
    enabled: Boolean,
    muteEnabled: MutableState<Boolean>,
    operationHint: MutableState<String>
) {
    val result = repository.setSessionNotifyLevel(
        chatId = chatId,
        level = if (enabled) 0 else 2
    )
    operationHint.value = if (result.isSuccess) {
        if (enabled) "已开启免打扰" else "已关闭免打扰"
    } else {
        // Sets the toggle opposite to the request, so a failed enable leaves muteEnabled false.
        muteEnabled.value = !enabled
        result.exceptionOrNull()?.message ?: "设置失败"
    }
}
