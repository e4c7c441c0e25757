/*
 * Sends the edited group name, notice and avatar from the dialog's input states to the repository.
 * It then sets the hint from the result and closes the edit dialog whether or not the update
 * succeeded.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun updateGroupInfo(
    repository: ImRepository,
    groupId: String,
    groupNameInput: MutableState<String>,
    noticeInput: MutableState<String>,
    groupAvatarFileIdInput: MutableState<String>,
    operationHint: MutableState<String>,
    showEditInfoDialog: MutableState<Boolean>
) {
    val result = repository.updateGroupInfo(
        groupId = groupId,
        name = groupNameInput.value,
        notice = noticeInput.value,
        avatar = groupAvatarFileIdInput.value.takeIf { it.isNotBlank() }
    )
    operationHint.value = if (result.isSuccess) {
        "群信息已更新"
    } else {
        result.exceptionOrNull()?.message ?: "更新失败"
    }
    showEditInfoDialog.value = false
}
