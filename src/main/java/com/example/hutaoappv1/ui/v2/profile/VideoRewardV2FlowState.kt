/*
 * Steps of the video-reward flow, each with its button label.
 */
package com.example.hutaoappv1.ui.v2.profile

enum class VideoRewardV2FlowState(val title: String) {
    IDLE("观看广告领奖励"),
    CREATING("准备中..."),
    LOADING_AD("加载广告中..."),
    PLAYING("播放中..."),
    POLLING("查询奖励中...")
}
