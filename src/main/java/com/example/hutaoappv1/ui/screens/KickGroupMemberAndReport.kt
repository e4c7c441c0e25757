/*
 * Asks the repository to remove one member from the group and shows the outcome in operationHint.
 * The dialog is closed by clearing its flag and the action member, whether the call succeeds or
 * fails.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity
import com.example.hutaoappv1.im.repository.ImRepository

private suspend fun kickGroupMemberAndReport(
    repository: ImRepository,
    groupId: String,
    member: ImGroupMemberEntity,
    operationHint: MutableState<String?>,
    showKickDialog: MutableState<Boolean>,
    actionMember: MutableState<ImGroupMemberEntity?>
) {
    val result = repository.kickGroupMember(
        groupId = groupId,
        targetUid = member.uid
    )
    val message = if (result.isSuccess) {
        "已移出群成员"
    } else {
        // On failure the exception's message is shown when present; otherwise a fixed fallback
        // text is shown.
        result.exceptionOrNull()?.message ?: "移出失败"
    }
    operationHint.value = message
    showKickDialog.value = false
    actionMember.value = null
}
