/*
 * Click action that opens a chat thread: it first resets the opened-thread state to null, then
 * routes by the thread id.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.runtime.MutableState

private class OpenChatAction(
    private val chat: ChatThread,
    private val onNavigateToChat: (String) -> Unit,
    private val onNavigateToFriendApply: () -> Unit,
    private val openedThreadId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        openedThreadId.setOpenedThreadId(null)
        // Only the id "friend_apply_virtual" goes to the friend-apply callback; any other id opens
        // its chat.
        if (chat.id != "friend_apply_virtual") {
            onNavigateToChat(chat.id)
        } else {
            onNavigateToFriendApply()
        }
    }
}
