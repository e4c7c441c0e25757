/*
 * Applies a mute toggle as a session notification level, mapping enabled to 0 and disabled to 2,
 * then reports the result.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun setGroupMuteNotification(
    repository: ImRepository,
    chatId: String,
    enabled: Boolean,
    showToast: (String) -> Unit,
    muteEnabled: MutableState<Boolean>
) {
    val result = repository.setSessionNotifyLevel(chatId, if (enabled) 0 else 2)
    val message = if (result.isSuccess) {
        if (enabled) "已开启免打扰" else "已关闭免打扰"
    } else {
        // Rolls the toggle back, so a failed enable leaves it false.
        muteEnabled.value = !enabled
        result.exceptionOrNull()?.message ?: "设置失败"
    }
    showToast(message)
}
