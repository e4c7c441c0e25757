/*
 * Callable that removes a friend's uid from the selection if it was built as selected, else adds
 * it; the flag is fixed per instance.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.hutaoappv1.im.data.local.ImFriendEntity

private class ToggleFriendSelection(
    private val selected: Boolean,

    private val selectedUids: SnapshotStateList<String>,
    private val friend: ImFriendEntity
) : () -> Unit {
    override fun invoke() {
        if (selected) selectedUids.remove(friend.uid) else selectedUids.add(friend.uid)
    }
}
