/*
 * Renders the list row at a given index and remembers its click handler, so friend-apply threads
 * open the apply screen and all other threads open chat.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
private fun MessagesItem(
    scope: LazyItemScope,
    index: Int,
    items: List<ChatThread>,
    onNavigateToChat: (ChatThread) -> Unit,
    onNavigateToFriendApply: () -> Unit
) {
    // Throws if index is outside items.
    val it = items[index]
    // 点击回调随会话与导航回调一起记忆
    val onClick = remember(it, onNavigateToChat, onNavigateToFriendApply) {
        {
            if (it.type == ChatThreadType.FRIEND_APPLY) onNavigateToFriendApply() else onNavigateToChat(it)
        }
    }
    ChatThreadRow(it, onClick)
}
