/*
 * Renders one group-member row in a lazy list, marking it operable when either permission check
 * passes and attaching a click handler that writes into the shared hint and selection state.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity

@Composable
fun GroupMemberItem(scope: LazyItemScope, index: Int, items: List<ImGroupMemberEntity>, myRole: Int, currentUid: String, operationHint: MutableState<String>, selectedMember: MutableState<ImGroupMemberEntity?>) {
    val member = items[index]
    // Keying on every input keeps one handler instance across recompositions until one of these
    // values changes.
    val onClick = remember(member, currentUid, myRole, operationHint, selectedMember) {
        GroupMemberRowAction(member, currentUid, myRole, operationHint, selectedMember)
    }
    GroupMemberListRow(
        member = items[index],
        canOperate = canManageGroupMember(myRole, items[index].role, items[index].uid == currentUid) || canToggleGroupAdmin(myRole, items[index].role, items[index].uid == currentUid),
        onClick = onClick
    )
}
