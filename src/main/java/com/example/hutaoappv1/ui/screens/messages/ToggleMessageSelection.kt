/*
 * Click callback that adds or removes a message id in the selection list while selection mode is
 * on, and leaves selection mode once the list becomes empty.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleMessageSelection(
    private val selectedMessageIds: SnapshotStateList<String>,
    private val message: MessagesChatMessage,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Outside selection mode the click changes nothing.
        if (!getSelectionMode(selectionMode)) {
            return
        }
        if (selectedMessageIds.contains(message.id)) {
            selectedMessageIds.remove(message.id)
        } else {
            selectedMessageIds += message.id
        }
        // For example, selecting one message and then tapping it again empties the list and turns
        // selection mode off.
        if (selectedMessageIds.isEmpty()) {
            setSelectionMode(selectionMode, false)
        }
    }
}

private fun getSelectionMode(delegate: MutableState<Boolean>): Boolean = delegate.value

private fun setSelectionMode(delegate: MutableState<Boolean>, value: Boolean) {
    delegate.value = value
}
