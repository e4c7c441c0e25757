/*
 * Mutes or unmutes a session through the repository and toasts the result. On failure it sets the
 * caller's switch state to the opposite of the requested value.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun setSessionMute(
    repository: ImRepository,
    chatId: String,
    enabled: Boolean,
    showToast: (String) -> Unit,
    muteEnabled: MutableState<Boolean>
) {
    // Muting sends notify level 0 and unmuting sends level 2.
    val result = repository.setSessionNotifyLevel(chatId, if (enabled) 0 else 2)
    val message = if (result.isSuccess) {
        if (enabled) "已开启免打扰" else "已关闭免打扰"
    } else {
        // Roll the switch back on failure
        muteEnabled.value = !enabled
        result.exceptionOrNull()?.message ?: "设置失败"
    }
    showToast(message)
}
