/*
 * No-argument callback that flips one friend's selection, deciding by the selected flag captured
 * at construction rather than by the list's current contents.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.example.hutaoappv1.im.data.local.ImFriendEntity

internal class ToggleFriendSelection(
    private val selected: Boolean,
    private val selectedUids: SnapshotStateList<String>,
    private val friend: ImFriendEntity
) : () -> Unit {
    override fun invoke() {
        // Because selected is fixed, calling the same instance twice repeats the same action
        // instead of toggling back.
        if (selected) {
            selectedUids.remove(friend.uid)
        } else {
            selectedUids.add(friend.uid)
        }
    }
}
