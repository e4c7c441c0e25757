/*
 * Quits a group through the repository, reports the result as a toast, and closes the quit dialog
 * in both branches; only success also calls onQuitSuccess.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun quitGroupChat(
    repository: ImRepository,
    chatId: String,
    groupId: String,
    showToast: (String) -> Unit,
    onQuitSuccess: () -> Unit,
    showQuitDialog: MutableState<Boolean>
) {
    val result = repository.quitGroup(chatId, groupId)
    if (result.isSuccess) {
        showToast("已退出群聊")
        showQuitDialog.value = false
        // Runs after the dialog has closed.
        onQuitSuccess()
    } else {
        showToast(result.exceptionOrNull()?.message ?: "退出失败")
        showQuitDialog.value = false
    }
}
