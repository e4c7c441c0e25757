/*
 * Click handler for a member row: it reruns both permission checks and either stores a message
 * explaining the refusal or records the member as selected.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity

internal class GroupMemberRowAction(
    private val member: ImGroupMemberEntity,
    private val currentUid: String,
    private val myRole: Int,
    private val operationHint: MutableState<String>,
    private val selectedMember: MutableState<ImGroupMemberEntity?>
) : Function0<Unit> {
    override fun invoke() {
        val isSelf = member.uid == currentUid
        val canManage = canManageGroupMember(myRole, member.role, isSelf)
        val canToggle = canToggleGroupAdmin(myRole, member.role, isSelf)
        // A hint is set only when both checks fail, and the self case is tested first, so clicking
        // yourself never gets a role-based message.
        if (!canManage && !canToggle) {
            operationHint.value =
                when {
                    isSelf -> "暂不支持对自己执行群管理动作"
                    // Roles below 2 are neither owner nor admin
                    myRole < 2 -> "仅群主或管理员可管理成员"
                    else -> "当前角色无权管理该成员"
                }
        } else {
            // In the refused branch the selection is left untouched.
            selectedMember.value = member
        }
    }
}
