/*
 * Boolean callback that adds or removes one friend's uid in the shared selection list, following
 * the checked value it receives.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.data.local.ImFriendEntity

internal class SetFriendSelection(
    private val selectedUids: SnapshotStateList<String>,
    private val friend: ImFriendEntity
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        if (checked) {
            // Repeated true calls append the uid again, while remove drops only one occurrence.
            selectedUids.add(friend.uid)
        } else {
            selectedUids.remove(friend.uid)
        }
    }
}
