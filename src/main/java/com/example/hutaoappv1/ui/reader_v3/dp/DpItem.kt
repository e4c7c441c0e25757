package com.example.hutaoappv1.ui.reader_v3.dp

/**
 * 评论项。
 *
 * 根评论和子评论共用一个 item。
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
    /**
     * 本地定位根评论标记。
     */
    val isLocatedRoot: Boolean = false,
    /**
     * 定位目标 id。
     */
    val locateTargetDpId: Int = 0,
    val locateTargetType: String? = null,
    /**
     * 本地定位子评论标记。
     */
    val isLocatedReply: Boolean = false
)
