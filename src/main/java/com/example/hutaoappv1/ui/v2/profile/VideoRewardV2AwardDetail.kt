/*
 * Holds the name, type, time and points of one video reward.
 */
package com.example.hutaoappv1.ui.v2.profile

data class VideoRewardV2AwardDetail(
    val awardName: String,
    val awardType: Int,
    val awardHasTime: Int,
    val awardHasPoints: Int
)
