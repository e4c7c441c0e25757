package com.example.hutaoappv1.ui.screens

/** 浏览记录列表项 */
internal data class BbsHistoryItem(
    val postId: Long,
    val title: String,
    val coverUrl: String,
    val contentText: String,
    val viewTime: String,
    val firstViewTime: String,
    val author: MineAuthor
)
