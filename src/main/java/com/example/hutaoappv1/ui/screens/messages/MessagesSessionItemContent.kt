/*
 * Renders one row of the session list as LazyColumn item content and wires the row's actions to
 * the IM repository. The shared openedThreadId keeps at most one row's actions open, and delete
 * only sets pendingDeleteThread for whatever reads it. Pin and mute run in the given scope and
 * report through operationHint; this class never changes the thread itself. A click opens the
 * thread's chat, except for the "friend_apply_virtual" row, which opens the friend-apply screen.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.example.hutaoappv1.im.repository.ImRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds everything a row needs, so the list can call it with just the item scope and the index.
 */
internal class MessagesSessionItemContent(
    private val items: List<ChatThread>,
    private val openedThreadId: MutableState<String?>,
    private val coroutineScope: CoroutineScope,
    private val repository: ImRepository,
    private val operationHint: MutableState<String>,
    private val onNavigateToChat: (String) -> Unit,
    private val onNavigateToFriendApply: () -> Unit,
    private val pendingDeleteThread: MutableState<ChatThread?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws.
        val thread = items[index]
        // Only the row whose id matches openedThreadId shows actions, so opening one row's actions
        // closes the others.
        ChatThreadRow(
            thread = thread,
            showActions = openedThreadId.value == thread.id,
            onOpenActions = { open -> openedThreadId.value = if (open) thread.id else null },
            onPin = {
                coroutineScope.launch {
                    // The call sends the opposite of the isTop captured in this composition, so
                    // a second tap before recomposition sends the same value again.
                    runCatching { repository.setSessionTop(thread.id, !thread.isTop).getOrThrow() }
                        .onFailure {
                            // Falls back to a fixed message when the exception carries none.
                            operationHint.value = it.message ?: "置顶操作失败"
                            return@launch
                        }
                        .onSuccess {
                            // The hint reads the pre-toggle flag: isTop false before the call
                            // means the thread is now pinned.
                            operationHint.value = if (!thread.isTop) "已置顶" else "已取消置顶"
                        }
                }
            },
            onMute = {
                coroutineScope.launch {
                    // Same toggle rule as pinning, using the captured isMuted.
                    // Notify level 0 mutes, 2 is normal.
                    runCatching { repository.setSessionNotifyLevel(thread.id, if (thread.isMuted) 2 else 0).getOrThrow() }
                        .onFailure {
                            // The exception's message is shown when present, otherwise a fixed
                            // text.
                            operationHint.value = it.message ?: "静音操作失败"
                            return@launch
                        }
                        .onSuccess {
                            // The pre-toggle isMuted decides the hint: false before the call means
                            // now muted.
                            operationHint.value = if (!thread.isMuted) "已静音" else "已取消静音"
                        }
                }
            },
            onDelete = { pendingDeleteThread.value = thread },
            onClick = {
                if (thread.id != "friend_apply_virtual") onNavigateToChat(thread.id)
                else onNavigateToFriendApply()
            }
        )
    }
}
