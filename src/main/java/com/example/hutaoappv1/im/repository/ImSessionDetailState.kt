/*
 * Describes one IM session as an immutable value with generated copy and equality.
 */
package com.example.hutaoappv1.im.repository

/**
 * Only sessionId, sessionType and displayName are required; the rest default to empty strings,
 * zero or false.
 */
data class ImSessionDetailState(
    val sessionId: String,
    val sessionType: Int,
    val displayName: String,
    val displayAvatar: String = "",
    val notice: String = "",
    val memberCount: Int = 0,
    val isOnline: Boolean = false,
    val remarkName: String = "",
    val myRole: Int = 0,
    val otherUid: String = "",
    val friendStatus: Int = 0,
)
