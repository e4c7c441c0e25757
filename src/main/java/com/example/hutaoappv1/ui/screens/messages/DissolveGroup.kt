/*
 * Dissolves a group through the repository, reports the outcome in the shared hint state and
 * closes the dissolve dialog either way.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun dissolveGroup(
    repository: ImRepository,
    chatId: String,
    groupId: String,
    onDissolved: () -> Unit,
    operationHint: MutableState<String>,
    showDissolveDialog: MutableState<Boolean>
) {
    val result = repository.dissolveGroup(chatId, groupId)
    if (result.isSuccess) {
        operationHint.value = "群聊已解散"
        showDissolveDialog.value = false
        // Called last, after the dialog is closed, and only on success.
        onDissolved()
    } else {
        operationHint.value = result.exceptionOrNull()?.message ?: "解散失败"
        showDissolveDialog.value = false
    }
}
