/*
 * Immutable record of one group apply entry: applyId, uid and nickname are required, and every
 * other field defaults to an empty string or zero.
 */
package com.example.hutaoappv1.im.repository

data class ImGroupApplyItem(
    val applyId: Long,
    val uid: String,
    val nickname: String,
    val avatar: String = "",
    val inviterUid: String = "",
    val applyReason: String = "",
    val joinSource: String = "",
    val status: Int = 0,
    val statusText: String = "",
    val handleUid: String = "",
    val handleTimeText: String = "",
    val createTime: Long = 0L
)
