/*
 * Quits a group chat through the repository, then sets the hint and closes the dialog, and only on
 * success invokes the caller's callback.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun quitGroupChat(
    repository: ImRepository,
    chatId: String,
    groupId: String,
    onQuitSuccess: () -> Unit,
    operationHint: MutableState<String>,
    showQuitDialog: MutableState<Boolean>
) {
    val result = repository.quitGroup(chatId = chatId, groupId = groupId)
    if (result.isSuccess) {
        operationHint.value = "已退出群聊"
        showQuitDialog.value = false
        // Runs last, so the callback sees the hint and the closed-dialog flag already set.
        onQuitSuccess()
    } else {
        operationHint.value = result.exceptionOrNull()?.message ?: "退出失败"
        showQuitDialog.value = false
    }
}
