/*
 * Flips a friend's block state, reports the outcome, then reloads the session detail and closes
 * the block dialog.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImSessionDetailState

private suspend fun toggleBlock(
    repository: ImRepository,
    friendUid: String,
    blocked: Boolean,
    chatId: String,
    operationHint: MutableState<String>,
    detailState: MutableState<ImSessionDetailState>,
    showBlockDialog: MutableState<Boolean>
) {
    // Sends the inverse of the current flag, so blocked=true unblocks and blocked=false blocks.
    repository.setFriendBlock(friendUid, !blocked).fold(
        onSuccess = { operationHint.value = if (blocked) "已取消拉黑" else "已拉黑用户" },
        onFailure = { operationHint.value = it.message ?: "操作失败" }
    )
    // The detail is refetched after success or failure. A null result keeps the old state.
    detailState.value = repository.fetchSessionDetail(chatId) ?: detailState.value
    showBlockDialog.value = false
}
