package com.example.hutaoappv1.ui.screens

/**
 * 发布动态返回数据
 */
data class PublishResult(
    val postId: Long,
    val pointsReward: Int,
    val expReward: Int,
    val coverUrl: String = ""
)
