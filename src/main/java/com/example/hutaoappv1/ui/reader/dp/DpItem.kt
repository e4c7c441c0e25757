/*
 * Immutable value record of one dp entry with its author's display fields, like and reply counts,
 * and two boolean flags; DpPage and DpReplyPage both list it.
 */
package com.example.hutaoappv1.ui.reader.dp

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
    val isOwn: Boolean
)
