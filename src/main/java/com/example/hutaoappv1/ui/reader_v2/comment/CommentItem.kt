/*
 * Holds one comment's ids, text, author display fields, counts and per-viewer flags as an
 * immutable data class.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

/**
 * parentId and badge may be null, and the last four parameters have defaults, so callers may leave
 * them out.
 */
data class CommentItem(
    val commentId: Int,
    val articleId: Int,
    val uid: String,
    val parentId: Int?,
    val content: String,
    val status: Int,
    val reason: String,
    val createtime: String,
    val likes: Int,
    val replys: Int,
    val nickname: String,
    val avatar: String,
    val local: String,
    val badge: BadgeInfo?,
    val isLiked: Boolean,
    val isOwn: Boolean,
    val isLocatedRoot: Boolean = false,
    val locateTargetCommentId: Int = 0,
    val locateTargetType: String? = null,
    val isLocatedReply: Boolean = false
)
