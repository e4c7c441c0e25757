package com.example.hutaoappv1.ui.screens

/**
 * 最近记录。
 */
internal data class RecentRecord(
    val awardCode: String,        // 奖励编码
    val callbackTime: String      // 回调时间
)
