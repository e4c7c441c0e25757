/*
 * Defines the Room table row for one chat message, which carries a sender snapshot, a reply
 * preview, mentions, file and cover fields, and local upload state beside the server ids. A row
 * can exist before the server accepts it: clientMsgId identifies it from the start, while msgId
 * and seq stay null until sending succeeds.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index means two rows with the same clientMsgId cannot coexist. The composite indices
 * serve lookups within a session by msgId or by seq.
 */
@Entity(
    tableName = "im_message",
    indices = [
        Index(value = ["clientMsgId"], unique = true),
        Index(value = ["sessionId", "msgId"]),
        Index(value = ["sessionId", "seq"]),
        Index(value = ["fileId"])
    ]
)
data class ImMessageEntity(
    @PrimaryKey(autoGenerate = true) val localId: Long = 0,
    // 后端消息 ID，发送成功前为 null
    val msgId: Long? = null,
    // 客户端消息 ID
    val clientMsgId: String,
    val sessionId: String,
    val senderUid: String,
    val senderNickname: String,
    val senderDisplayNickname: String,
    val senderShortName: String,
    val senderAvatar: String = "",
    val isOutgoing: Boolean,
    // 消息类型，默认为文本
    val msgType: String = "text",
    val content: String,
    val replyToMsgId: Long? = null,
    val replyToContent: String? = null,
    val replyToSenderUid: String? = null,
    val replyToSenderName: String? = null,
    val replyToMsgType: String? = null,
    // 会话内消息序列号，发送成功前为 null
    val seq: Long? = null,
    val isAtAll: Boolean = false,
    val atUids: String? = null,
    val fileId: String? = null,
    val fileUrl: String? = null,
    val fileInfo: String? = null,
    val coverFileId: String? = null,
    val coverUrl: String? = null,
    // 消息状态
    val status: Int = 1,
    val sendStatus: Int = 1, // 发送状态
    val recallUid: String? = null,
    val recallTime: Long? = null,
    // 本地文件路径
    val localPath: String? = null,
    val thumbnailLocalPath: String? = null,
    val uploadProgress: Int = 0,
    val errorMessage: String? = null,
    val createTime: Long = System.currentTimeMillis()
)
