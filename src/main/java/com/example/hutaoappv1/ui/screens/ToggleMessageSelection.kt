/*
 * Click handler object that toggles a message's id in the multi-select list and leaves selection
 * mode once the last selected message is deselected.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleMessageSelection(
    private val selectedMessageIds: SnapshotStateList<String>,
    private val message: ChatMessage,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.contains(message.id)) {
            selectedMessageIds.remove(message.id)
        } else {
            selectedMessageIds.add(message.id)
        }
        // Emptying the list ends selection mode; adding an id never turns it on here.
        if (selectedMessageIds.isEmpty()) {
            selectionMode.value = false
        }
    }
}
