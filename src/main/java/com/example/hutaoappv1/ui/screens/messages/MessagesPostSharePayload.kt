package com.example.hutaoappv1.ui.screens.messages

/**
 * 消息页帖子分享载荷。
 */
data class MessagesPostSharePayload(
    val postId: Long = 0L,
    val title: String = "",
    val coverFileId: String = "",
    val coverUrl: String = "",
    val contentText: String = "",
    val authorUid: String = "",
    val authorNickname: String = ""
)
