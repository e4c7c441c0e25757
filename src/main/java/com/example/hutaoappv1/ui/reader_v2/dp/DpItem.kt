/*
 * Holds one comment entry as an immutable value, with a nullable parentId and badge.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

/**
 * The last four fields have defaults (false, 0, null, false), so constructors may omit them.
 */
data class DpItem(
    val dpId: Int,
    val articleId: Int,
    val uid: String,
    val parentId: Int?,
    val dpIdx: Int,
    val content: String,
    val status: Int,
    val reason: String,
    val createtime: String,
    val likes: Int,
    val replys: Int,
    val nickname: String,
    val avatar: String,
    val local: String,
    val badge: DpBadgeInfo?,
    val isLiked: Boolean,
    val isOwn: Boolean,
    val isLocatedRoot: Boolean = false,
    val locateTargetDpId: Int = 0,
    val locateTargetType: String? = null,
    val isLocatedReply: Boolean = false
)
