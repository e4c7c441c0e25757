/*
 * Saves the remark entered for a friend in a chat, reports the outcome, refreshes the session
 * detail and closes the remark dialog.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImSessionDetailState

private suspend fun updateRemark(
    repository: ImRepository,
    chatId: String,
    friendUid: String,
    remarkInput: MutableState<String>,
    operationHint: MutableState<String>,
    detailState: MutableState<ImSessionDetailState>,
    showRemarkDialog: MutableState<Boolean>
) {
    // The input is read once before the suspending call, so edits made while the call runs are not
    // sent.
    val remark = remarkInput.value
    repository.updateFriendRemark(chatId, friendUid, remark).fold(
        onSuccess = { operationHint.value = "备注已更新" },
        onFailure = { operationHint.value = it.message ?: "备注更新失败" }
    )
    // The detail is refetched whether or not the update succeeded. If the fetch returns null, the
    // previous detail is kept.
    detailState.value = repository.fetchSessionDetail(chatId) ?: detailState.value
    showRemarkDialog.value = false
}
