/*
 * Groups reward steps, watch counts, recent records and award details into one immutable value.
 */
package com.example.hutaoappv1.ui.v2.profile

/**
 * Every field defaults to empty or zero, so the no-argument constructor yields a blank state.
 */
internal data class VideoRewardV2RulesState(
    val steps: List<VideoRewardV2Step> = emptyList(),
    val totalRequiredCount: Int = 0,
    val todayWatchCount: Int = 0,
    val recentRecords: List<VideoRewardV2Record> = emptyList(),
    val awardInfo: Map<String, VideoRewardV2AwardDetail> = emptyMap()
)
