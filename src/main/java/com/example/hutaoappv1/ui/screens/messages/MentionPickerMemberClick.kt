/*
 * Ties one group member to the pick callback. The result is a no-argument click handler that
 * passes that member on.
 */
package com.example.hutaoappv1.ui.screens.messages

import com.example.hutaoappv1.im.data.local.ImGroupMemberEntity

private class MentionPickerMemberClick(
    private val onPickMember: (ImGroupMemberEntity) -> Unit,
    private val member: ImGroupMemberEntity
) : () -> Unit {
    override fun invoke() {
        onPickMember(member)
    }
}
