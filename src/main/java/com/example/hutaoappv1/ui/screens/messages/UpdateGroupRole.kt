/*
 * Sends the pending role action for a member to the repository, writes the result into the hint,
 * then closes the role dialog and clears the acted-on member.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.im.repository.ImRepository

suspend fun updateGroupRole(repository: ImRepository, groupId: String, member: ImGroupMemberEntity, pendingRoleAction: MutableState<String>, operationHint: MutableState<String>, showRoleDialog: MutableState<Boolean>, actionMember: MutableState<ImGroupMemberEntity?>) {
    repository.updateGroupMemberRole(groupId, member.uid, pendingRoleAction.value)
        .onSuccess { operationHint.value = if (pendingRoleAction.value == "remove_admin") "已撤销管理员" else "已设为管理员" }
        .onFailure { operationHint.value = it.message ?: "操作失败" }
    // Runs after either outcome, so the dialog also closes on failure.
    showRoleDialog.value = false
    actionMember.value = null
}
