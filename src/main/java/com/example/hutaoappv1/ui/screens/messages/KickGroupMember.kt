/*
 * Asks the repository to remove a member from a group, writes the success or failure text into the
 * hint, then closes the kick dialog and clears the acted-on member.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.im.repository.ImRepository

suspend fun kickGroupMember(repository: ImRepository, groupId: String, member: ImGroupMemberEntity, operationHint: MutableState<String>, showKickDialog: MutableState<Boolean>, actionMember: MutableState<ImGroupMemberEntity?>) {
    repository.kickGroupMember(groupId, member.uid)
        .onSuccess { operationHint.value = "已移出群成员" }
        .onFailure { operationHint.value = it.message ?: "移出失败" }
    // Runs after either outcome, so the dialog also closes on failure.
    showKickDialog.value = false
    actionMember.value = null
}
