/*
 * Groups an award's code, name and callback time, all kept as plain strings.
 */
package com.example.hutaoappv1.ui.v2.profile

internal data class VideoRewardV2StatusResult(
    val awardCode: String,
    val awardName: String,
    val callbackTime: String,
)
