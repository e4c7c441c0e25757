package com.example.hutaoappv1.ui.screens

/**
 * The defaults let callers pass just id, sender fields, isSelf and text; contentType falls back to
 * "text", and aspectRatio to 1.5, meaning width is 1.5 times height.
 */
internal data class ChatMessage(
    val id: String,
    val senderName: String,
    val senderShortName: String,
    val isSelf: Boolean,
    val text: String,
    val createTime: Long = 0L,
    val serverMsgId: Long? = null,
    val sendStatus: Int = 1,
    val errorMessage: String = "",
    val isSystemNotice: Boolean = false,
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
    val mergeId: String = "",
    val fileId: String = "",
    val coverFileId: String = "",
    val localId: Long = 0L
)
