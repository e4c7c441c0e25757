/*
 * Click callback for one chat row that picks one of two navigation callbacks from the row's id.
 */
package com.example.hutaoappv1.ui.screens

private class ChatRowClick(
    private val chat: ChatThread,
    private val onNavigateToChat: (String) -> Unit,
    private val onNavigateToFriendApply: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        // Only this exact id goes to the friend-apply callback.
        if (chat.id == "friend_apply_virtual") {
            onNavigateToFriendApply()
        } else {
            onNavigateToChat(chat.id)
        }
    }
}
