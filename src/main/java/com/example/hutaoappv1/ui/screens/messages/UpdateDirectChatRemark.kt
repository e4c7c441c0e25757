/*
 * Saves a friend's remark from the dialog input and reports the result, then reloads the session
 * detail whatever the outcome and closes the remark dialog.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import com.example.hutaoappv1.im.repository.ImSessionDetailState

internal suspend fun updateDirectChatRemark(
    repository: ImRepository,
    chatId: String,
    friendUid: String,
    showToast: (String) -> Unit,
    localDetailState: ImSessionDetailState,
    remarkInput: MutableState<String>,
    detailState: MutableState<ImSessionDetailState>,
    showRemarkDialog: MutableState<Boolean>
) {
    val result = repository.updateFriendRemark(chatId, friendUid, remarkInput.value)
    val message = if (result.isSuccess) {
        "备注已更新"
    } else {
        result.exceptionOrNull()?.message ?: "备注更新失败"
    }
    showToast(message)
    val fresh = repository.fetchSessionDetail(chatId)
    // If the merge yields null, the existing detail stays.
    detailState.value = fresh.mergeWith(localDetailState) ?: detailState.value
    // Closed last, after the detail has been refreshed.
    showRemarkDialog.value = false
}
