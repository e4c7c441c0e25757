package com.example.hutaoappv1.ui.reader_v3.comment

/**
 * 单条评论的完整数据模型。
 * 包含展示所需的所有字段，如用户昵称、头像、徽章、点赞状态等。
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
