/*
 * Holds one chat message as an immutable value: its sender, text and time, send and recall state,
 * optional media and linked content, and reply, mention and invite details.
 */
package com.example.hutaoappv1.ui.screens.messages

/**
 * Only id, senderUid, senderName, senderShortName, isSelf and text lack defaults, so a plain text
 * message needs just those six. Everything else falls back to empty strings, zeros, nulls or
 * false, with contentType set to "text" and aspectRatio to 1.5. Being a data class, it compares by
 * value, and copy() yields an altered message.
 */
data class MessagesChatMessage(
    val id: String,
    val senderUid: String,
    val senderName: String,
    val senderShortName: String,
    val senderAvatar: String = "",
    val isSelf: Boolean,
    val text: String,
    val createTime: Long = 0L,
    val serverMsgId: Long? = null,
    val sendStatus: Int = 1,
    val errorMessage: String = "",
    val isSystemNotice: Boolean = false,
    val isRecalled: Boolean = false,
    val canRecall: Boolean = false,
    val contentType: String = "text",
    val mediaUrl: String = "",
    val localMediaUrl: String = "",
    val actionUrl: String = "",
    val title: String = "",
    val subtitle: String = "",
    val meta: String = "",
    val aspectRatio: Float = 1.5f,
    val bookId: Int = 0,
    val articleId: Int = 0,
    val postId: Long = 0L,
    val mergeId: String = "",
    val fileId: String = "",
    val coverFileId: String = "",
    val localId: Long = 0L,
    val replyToMsgId: Long? = null,
    val replyPreview: String = "",
    val replySenderName: String = "",
    val atUids: String = "",
    val isAtAll: Boolean = false,
    val inviteTicketHash: String = "",
    val inviteGroupId: String = ""
)
