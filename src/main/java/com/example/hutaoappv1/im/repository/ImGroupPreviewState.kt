/*
 * Holds one group's preview data as an immutable value whose only required fields are groupId and
 * groupName; every other field falls back to an empty string, zero, one or false.
 */
package com.example.hutaoappv1.im.repository

/**
 * memberCount defaults to null rather than zero, so an unknown count stays distinct from a count
 * of zero.
 */
data class ImGroupPreviewState(
    val groupId: String,
    val groupName: String,
    val groupAvatar: String = "",
    val notice: String = "",
    val ownerUid: String = "",
    val ownerNickname: String = "",
    val ownerAvatar: String = "",
    val joinType: Int = 1,
    val invitePermission: Int = 1,
    val isGlobal: Boolean = false,
    val hideInfo: Boolean = false,
    val memberCount: Int? = null,
    val isJoined: Boolean = false,
    val myRole: Int = 0,
    val myGroupNickname: String = "",
    val qrcodeHash: String = "",
    val qrcodeValid: Boolean = false,
    val qrcodeExpireTimeText: String = "",
    val createTimeText: String = ""
)
