/*
 * Immutable snapshot of a user's level, experience and activity counts; nextLevelExp may be null.
 */
package com.example.hutaoappv1.ui.screens

data class BbsUserGrowthProfile(
    val growthLevel: Int,
    val growthExp: Int,
    val nextLevelExp: Int?,
    val postCount: Int,
    val essencePostCount: Int,
    val replyCount: Int,
    val likedCount: Int,
    val collectedCount: Int
)
