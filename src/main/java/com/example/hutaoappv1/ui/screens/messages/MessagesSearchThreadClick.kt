/*
 * Built for one clicked thread, it holds both navigation callbacks and, when invoked, calls
 * exactly one of them by comparing the thread id.
 */
package com.example.hutaoappv1.ui.screens.messages

/**
 * 搜索结果的点击处理：好友申请虚拟会话跳转到好友申请页，其余跳转到聊天页
 */
internal class MessagesSearchThreadClick(
    /**
     * 被点击的会话
     */
    private val chat: ChatThread,
    /**
     * 跳转到聊天页，参数为会话 id
     */
    private val onNavigateToChat: (String) -> Unit,
    /**
     * 跳转到好友申请页
     */
    private val onNavigateToFriendApply: () -> Unit,
): () -> Unit {
    override fun invoke() {
        // Only the exact id "friend_apply_virtual" goes to friend requests; an id "42" calls
        // onNavigateToChat("42").
        if (chat.id != "friend_apply_virtual") onNavigateToChat(chat.id)
        else onNavigateToFriendApply()
    }
}
