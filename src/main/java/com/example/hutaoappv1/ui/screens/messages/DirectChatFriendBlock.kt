/*
 * Flips a friend's block state through the repository and toasts the result. It then refetches the
 * session detail into Compose state and closes the block dialog.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImSessionDetailState

internal suspend fun toggleFriendBlock(
    repository: ImRepository,
    friendUid: String,
    blocked: Boolean,
    showToast: (String) -> Unit,
    chatId: String,
    localDetailState: ImSessionDetailState,
    detailState: MutableState<ImSessionDetailState>,
    showBlockDialog: MutableState<Boolean>
) {
    // blocked is the current state, so true sends an unblock request and false sends a block
    // request.
    val result = repository.setFriendBlock(friendUid, !blocked)
    val message = if (result.isSuccess) {
        if (blocked) "已取消拉黑" else "已拉黑用户"
    } else {
        result.exceptionOrNull()?.message ?: "操作失败"
    }
    showToast(message)
    // Reload the session detail whether or not the block request succeeded
    val refreshed = repository.fetchSessionDetail(chatId)
    // If merging with the local detail yields null, the previous detail stays in place.
    detailState.value = refreshed.mergeWith(localDetailState) ?: detailState.value
    showBlockDialog.value = false
}
