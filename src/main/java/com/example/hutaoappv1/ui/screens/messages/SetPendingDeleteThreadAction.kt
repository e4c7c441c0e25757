/*
 * Action that marks this chat for deletion by storing it in the shared pendingDeleteThread state.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

private class SetPendingDeleteThreadAction(
    private val chat: ChatThread,
    private val pendingDeleteThread: MutableState<ChatThread?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteThread.setPendingDeleteThread(chat)
    }
}
