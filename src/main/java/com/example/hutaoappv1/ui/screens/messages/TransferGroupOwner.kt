/*
 * Asks the repository to make a member the group owner, writes the success or failure text into
 * the hint, then closes the transfer dialog and clears the acted-on member.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.im.repository.ImRepository

suspend fun transferGroupOwner(repository: ImRepository, groupId: String, member: ImGroupMemberEntity, operationHint: MutableState<String>, showTransferDialog: MutableState<Boolean>, actionMember: MutableState<ImGroupMemberEntity?>) {
    repository.transferGroupOwner(groupId, member.uid)
        .onSuccess { operationHint.value = "群主已转让" }
        .onFailure { operationHint.value = it.message ?: "转让失败" }
    // Runs after either outcome, so the dialog also closes on failure.
    showTransferDialog.value = false
    actionMember.value = null
}
