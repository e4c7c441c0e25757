/*
 * Sends a chat's do-not-disturb choice to the repository and shows the outcome as a hint.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun setDoNotDisturb(
    repository: ImRepository,
    chatId: String,
    doNotDisturb: Boolean,
    muteEnabled: MutableState<Boolean>,
    operationHint: MutableState<String>
) {
    // Enabling sends notify level 0 and disabling sends 2. On failure, the toggle is set back to
    // the opposite of the requested value.
    repository.setSessionNotifyLevel(chatId, if (doNotDisturb) 0 else 2).fold(
        onSuccess = {
            operationHint.value = if (doNotDisturb) "已开启免打扰" else "已关闭免打扰"
        },
        onFailure = {
            muteEnabled.value = !doNotDisturb
            operationHint.value = it.message ?: "设置失败"
        }
    )
}
