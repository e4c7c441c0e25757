/*
 * Defines the Room row stored in table im_session for one chat session: its id and type, display
 * name and avatar, a snapshot of the latest message, unread count and read and clear markers, pin
 * and notify settings, a deleted flag, and a saved draft.
 */
package com.example.hutaoappv1.im.data.local

import androidx.room.Entity

/**
 * The sessionId column alone is the primary key, so each session id maps to at most one row.
 */
@Entity(
    tableName = "im_session",
    primaryKeys = ["sessionId"]
)
data class ImSessionEntity(
    val sessionId: String,
    val sessionType: Int = ImSessionType.DIRECT,
    val displayName: String,
    val displayAvatar: String = "",
    val otherUid: String? = null,
    val groupId: String? = null,
    val memberCount: Int = 0,
    val lastMsgId: Long = 0,
    val lastMsgContent: String = "",
    val lastMsgTime: Long = 0,
    val lastMsgSenderUid: String = "",
    val lastMsgSenderName: String = "",
    val unreadCount: Int = 0,
    val isTop: Boolean = false,
    val notifyLevel: Int = 2,
    val isDeleted: Boolean = false,
    val clearMsgId: Long = 0,
    val lastReadMsgId: Long = 0,
    val sortKey: Long = 0,
    val draftText: String = "",
    val draftUpdateTime: Long = 0,
    val updateTime: Long = 0,
    val isOfficial: Boolean = false,
    val isOnline: Boolean = false
)
