/*
 * Saves the join type and invite permission from the input states in one repository call. It then
 * sets a result hint and closes the settings dialog.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun updateGroupSetting(
    repository: ImRepository,
    groupId: String,
    joinTypeInput: MutableState<Int>,
    invitePermissionInput: MutableState<Int>,
    operationHint: MutableState<String>,
    showSettingDialog: MutableState<Boolean>
) {
    val result = repository.updateGroupSetting(
        groupId = groupId,
        joinType = joinTypeInput.value,
        invitePermission = invitePermissionInput.value
    )
    operationHint.value = if (result.isSuccess) {
        "群设置已更新"
    } else {
        // Falls back to a fixed text when the failure carries no message.
        result.exceptionOrNull()?.message ?: "更新失败"
    }
    showSettingDialog.value = false
}
