/*
 * Callback that turns on selection mode with only this message selected. Clearing the list before
 * adding drops any earlier picks, so exactly one id remains.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class SelectChatMessage(
    private val selectedMessageIds: SnapshotStateList<String>,
    private val message: ChatMessage,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = true
        selectedMessageIds.clear()
        selectedMessageIds.add(message.id)
    }
}
