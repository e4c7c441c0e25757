/*
 * Renders one group member as a lazy-list row and decides whether the current user may act on that
 * member. The row is marked operable when either permission check passes. A click runs the same
 * checks again. If both checks fail, the click writes a refusal reason into operationHint.
 * Otherwise it stores the member in selectedMember for the caller to handle.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.ui.screens.messages.GroupMemberListRow
import com.example.hutaoappv1.ui.screens.messages.canManageGroupMember
import com.example.hutaoappv1.ui.screens.messages.canToggleGroupAdmin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity

@Composable
private fun LazyItemScope.GroupMembersListItem(
    items: List<ImGroupMemberEntity>,
    index: Int,
    myRole: Int,
    currentUid: String,
    operationHint: MutableState<String?>,
    selectedMember: MutableState<ImGroupMemberEntity?>
) {
            val member = items[index]
            val target = member
            val isSelf = target.uid == currentUid
            // A member counts as operable if either check allows it, so only one check needs to
            // pass.
            val canOperate = canManageGroupMember(myRole, target.role, isSelf) ||
                canToggleGroupAdmin(myRole, target.role, isSelf)

            GroupMemberListRow(
                member = member,
                canOperate = canOperate,
                onClick = {
                    val self = target.uid == currentUid
                    val canManage = canManageGroupMember(myRole, target.role, self)
                    val canAdmin = canToggleGroupAdmin(myRole, target.role, self)
                    if (!canManage && !canAdmin) {
                        // The first matching case wins: self, then a role below 2, then a generic
                        // refusal. For example, myRole 1 acting on another member gets the second
                        // message.
                        val reason = when {
                            self -> "暂不支持对自己执行群管理动作"
                            myRole < 2 -> "仅群主或管理员可管理成员"
                            else -> "当前角色无权管理该成员"
                        }
                        operationHint.value = reason
                    } else {
                        // Only the selection is recorded here; any dialog or action must be driven
                        // by whoever observes selectedMember.
                        selectedMember.value = target
                    }
                }
            )
}
