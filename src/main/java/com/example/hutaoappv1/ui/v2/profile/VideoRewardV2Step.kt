/*
 * Describes one numbered step with its required count and award, and builds the reward text shown
 * for it.
 */
package com.example.hutaoappv1.ui.v2.profile

internal data class VideoRewardV2Step(
    val step: Int,
    val requiredCount: Int,
    val awardCode: String,
    val awardName: String,
    val description: String,
) {
    fun rewardSummary(info: Map<String, VideoRewardV2AwardDetail>): String {
        // Looked-up detail wins only when its awardName is non-blank; the time suffix is added
        // only when the formatted time is non-blank.
        val detail = info[awardCode]
        if (detail != null && detail.awardName.isNotBlank()) {
            val formattedTime = formatVideoRewardV2Time(detail.awardHasTime)
            return if (formattedTime.isNotBlank()) {
                "${detail.awardName} · $formattedTime"
            } else {
                detail.awardName
            }
        }
        // Otherwise falls back to the step's own awardName, then description, then a fixed
        // placeholder text.
        return when {
            awardName.isNotBlank() -> awardName
            description.isNotBlank() -> description
            else -> "奖励待配置"
        }
    }
}
