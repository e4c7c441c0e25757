/*
 * Sends the pending role action for one member to the repository and shows a success or failure
 * message in operationHint. It then closes the role dialog by clearing its flag and the action
 * member, whatever the outcome.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun updateGroupMemberRoleAndReport(
    repository: ImRepository,
    groupId: String,
    member: ImGroupMemberEntity,
    pendingRoleAction: MutableState<String>,
    operationHint: MutableState<String?>,
    showRoleDialog: MutableState<Boolean>,
    actionMember: MutableState<ImGroupMemberEntity?>
) {
    val action = pendingRoleAction.value
    val result = repository.updateGroupMemberRole(
        groupId = groupId,
        targetUid = member.uid,
        action = action
    )
    val message = if (result.isSuccess) {
        // Only "remove_admin" produces the revoke message; any other action value reports the
        // member as made an admin.
        if (pendingRoleAction.value == "remove_admin") "已撤销管理员" else "已设为管理员"
    } else {
        // A failure shows the exception's message, or a fixed fallback text when that message is
        // null.
        result.exceptionOrNull()?.message ?: "操作失败"
    }
    operationHint.value = message
    showRoleDialog.value = false
    actionMember.value = null
}
