/*
 * Adds a friend's uid to the shared selection list or removes it when invoked.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.data.local.ImFriendEntity

private class FriendToggleAction(
    private val selected: Boolean,
    private val selectedUids: SnapshotStateList<String>,
    private val friend: ImFriendEntity,
) : () -> Unit {
    override fun invoke() {
        // Goes by the selected flag captured at construction, not by a fresh lookup.
        if (selected) {
            selectedUids.remove(friend.uid)
        } else {
            selectedUids.add(friend.uid)
        }
    }
}
