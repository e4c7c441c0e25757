/*
 * One granted video reward: its award code and callback time.
 */
package com.example.hutaoappv1.ui.v2.profile

data class VideoRewardV2Record(
    val awardCode: String,
    val callbackTime: String
)
