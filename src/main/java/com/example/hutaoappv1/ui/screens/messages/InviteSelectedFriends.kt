/*
 * Sends a group invite for the selected uids and reports progress and the result through shared
 * state.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.repository.ImRepository

internal suspend fun inviteSelectedFriends(
    repository: ImRepository,
    groupId: String,
    selectedUids: SnapshotStateList<String>,
    inviting: MutableState<Boolean>,
    operationHint: MutableState<String>
) {
    inviting.value = true
    // On success the selection is cleared and a fixed hint is shown; on failure the exception
    // message is shown, or a fallback text.
    operationHint.value =
        repository.inviteFriendsToGroup(groupId, selectedUids.toList())
            .fold(
                onSuccess = {
                    selectedUids.clear()
                    "群邀请已发送"
                },
                onFailure = { it.message ?: "邀请失败" }
            )
    inviting.value = false
}
