/*
 * Deletes a friend through the repository and reports the result through caller-owned state: it
 * sets a hint, closes the dialog, and goes back only on success.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun deleteFriend(
    repository: ImRepository,
    chatId: String,
    friendUid: String,
    onBack: () -> Unit,
    operationHint: MutableState<String>,
    showDeleteDialog: MutableState<Boolean>
) {
    val result = repository.deleteFriend(chatId, friendUid)
    // On failure, the exception's message is shown, or fixed text if there is none.
    operationHint.value = if (result.isSuccess) "好友已删除" else result.exceptionOrNull()?.message ?: "删除失败"
    showDeleteDialog.value = false
    if (result.isSuccess) onBack()
}
