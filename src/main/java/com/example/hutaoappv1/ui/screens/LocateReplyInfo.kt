package com.example.hutaoappv1.ui.screens

/**
 * 回复定位信息
 */
data class LocateReplyInfo(
    val requestedReplyId: Long = 0,
    val isMatched: Boolean = false,
    val targetReplyId: Long = 0,
    val targetType: String? = null,
    val rootReplyId: Long = 0,
    val isPinned: Boolean = false
)
