/*
 * Holds a user's profile and counters, and derives a display label and a VIP flag from the numeric
 * level.
 */
package com.example.hutaoappv1.data.model

/**
 * 用户信息模型
 */
data class UserInfo(
    val uid: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val email: String = "",
    val phone: String = "",
    val level: Int = 1,
    val growthLevel: Int = 1,
    val expirationTime: String = "",
    val points: Int = 0,
    val readCount: Int = 0,
    val bookshelfCount: Int = 0
) {
    val levelText: String
        get() = when (level) {
            1 -> "非会员"
            // The expiry date is appended only when expirationTime is non-empty.
            2 -> if (expirationTime.isNotEmpty()) "普通会员 · $expirationTime 到期" else "普通会员"
            3 -> "永久会员"
            else -> "未知"
        }

    /**
     * True for levels 2 and 3, and also for any level above 3, which levelText labels "未知".
     */
    val isVip: Boolean
        get() = level >= 2
}
