/*
 * Callback that records which thread is open: true stores this chat's id, and false resets the
 * shared state to null.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

private class SetOpenedThreadAction(
    private val chat: ChatThread,
    private val openedThreadId: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(open: Boolean) {
        openedThreadId.setOpenedThreadId(if (open) chat.id else null)
    }
}
