/*
 * Enters selection mode with this message as the only selected item and drops any earlier
 * selection.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SelectOnlyMessageLambda(
    private val selectedMessageIds: SnapshotStateList<String>,
    private val message: MessagesChatMessage,
    private val selectionMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = true
        // Clearing first means earlier picks and duplicate ids never remain in the list.
        selectedMessageIds.clear()
        selectedMessageIds.add(message.id)
    }
}
