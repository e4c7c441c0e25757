/*
 * Immutable value record for one comment: ids, text, status, timestamp, counts, author fields and
 * two flags.
 */
package com.example.hutaoappv1.ui.reader.comment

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
    val isOwn: Boolean
)
