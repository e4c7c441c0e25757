/*
 * Renders one search-result chat thread, looked up by list index, as a ChatThreadRow with no
 * divider. The click handler is remembered against the thread and both navigation callbacks, so it
 * is rebuilt only when one of those changes. The pin and mute actions are wired to remembered
 * no-op lambdas.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class MessagesSearchItemContent(
    private val items: List<ChatThread>,
    private val onNavigateToChat: (String) -> Unit,
    private val onNavigateToFriendApply: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val thread = items[index]
        val noopPin = remember { { _: ChatThread -> } }
        val noopMarkRead = remember { {} }
        val noopMarkUnread = remember { {} }
        val noopDelete = remember { {} }
        val onClick = remember(thread, onNavigateToChat, onNavigateToFriendApply) {
            MessagesSearchThreadClick(thread, onNavigateToChat, onNavigateToFriendApply)
        }
        ChatThreadRow(
            thread = thread,
            showDivider = false,
            onPin = { noopPin(thread) },
            onMute = noopDelete,
            onClick = onClick
        )
    }
}
