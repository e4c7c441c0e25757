/*
 * Adds or removes one message id in the selected list, and leaves selection mode once nothing is
 * selected.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

private class ToggleMessageSelectionLambda(
    private val selectedMessageIds: SnapshotStateList<String>,
    private val message: MessagesChatMessage,
    private val selectionMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (selectedMessageIds.contains(message.id)) selectedMessageIds.remove(message.id) else selectedMessageIds.add(message.id)
        // Deselecting the last message ends selection mode, while selecting a message never
        // switches the mode on here.
        if (selectedMessageIds.isEmpty()) selectionMode.value = false
    }
}
