/*
 * Sends the edited group name and notice to the repository, sets the hint from the outcome and
 * closes the edit dialog either way.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun updateGroupInfo(
    repository: ImRepository,
    groupId: String,
    groupNameInput: MutableState<String>,
    noticeInput: MutableState<String>,
    operationHint: MutableState<String>,
    showEditInfoDialog: MutableState<Boolean>
) {
    val result = repository.updateGroupInfo(
        groupId = groupId,
        name = groupNameInput.value,
        notice = noticeInput.value,
        avatar = null
    )
    operationHint.value = if (result.isSuccess) {
        "群信息已更新"
    } else {
        result.exceptionOrNull()?.message ?: "更新失败"
    }
    // Runs after the hint is set, on success and on failure alike.
    showEditInfoDialog.value = false
}
