/*
 * Saves the group's join type and invite permission from the dialog inputs, sets the hint from the
 * outcome and closes the settings dialog either way.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun updateGroupSettings(
    repository: ImRepository,
    groupId: String,
    joinTypeInput: MutableState<Int>,
    invitePermissionInput: MutableState<Int>,
    operationHint: MutableState<String>,
    showSettingDialog: MutableState<Boolean>
) {
    // The integer inputs are passed on unchanged, with no range check here.
    val result = repository.updateGroupSetting(
        groupId = groupId,
        joinType = joinTypeInput.value,
        invitePermission = invitePermissionInput.value
    )
    operationHint.value = if (result.isSuccess) {
        "群设置已更新"
    } else {
        result.exceptionOrNull()?.message ?: "更新失败"
    }
    showSettingDialog.value = false
}
