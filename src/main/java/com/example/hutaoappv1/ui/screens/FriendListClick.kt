/*
 * Click handler for a friend row that looks up the direct chat session for the friend's uid, then
 * either navigates to that session or shows a hint.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.im.repository.ImRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 点击好友项：优先按 uid 查找本地单聊会话，找到则跳转对应会话。
 */
internal class FriendListClick(
    private val scope: CoroutineScope,
    private val repository: ImRepository,
    private val item: FriendRowItem,
    private val onNavigateToChat: (String) -> Unit,
    private val hintText: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The lookup is a repository call, so it runs in a coroutine launched in the given scope.
        scope.launch {
            val sessionId = repository.findDirectSessionIdByUid(item.uid)
            // A null or blank session id counts as not found, and then a fixed hint message is
            // written to hintText instead of navigating.
            if (!sessionId.isNullOrBlank()) onNavigateToChat(sessionId) else {
                hintText.value = "\u8be5\u597d\u53cb\u4f1a\u8bdd\u8fd8\u672a\u540c\u6b65\u5230\u672c\u5730\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"
            }
        }
    }
}
