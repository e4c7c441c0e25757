/*
 * Deletes a friend for a chat through the repository, toasts the result and always closes the
 * delete dialog. Only a successful delete then leaves the screen through onBack.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun confirmDeleteFriend(
    repository: ImRepository,
    chatId: String,
    friendUid: String,
    showToast: (String) -> Unit,
    onBack: () -> Unit,
    showDeleteDialog: MutableState<Boolean>
) {
    val result = repository.deleteFriend(chatId, friendUid)
    val message = if (result.isSuccess) {
        "好友已删除"
    } else {
        result.exceptionOrNull()?.message ?: "删除失败"
    }
    showToast(message)
    showDeleteDialog.value = false
    if (result.isSuccess) {
        onBack()
    }
}
