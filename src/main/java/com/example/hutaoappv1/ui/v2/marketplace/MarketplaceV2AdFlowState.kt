/*
 * Names each step of an ad-watching reward flow and pairs it with its display label.
 */
package com.example.hutaoappv1.ui.v2.marketplace

enum class MarketplaceV2AdFlowState(
    val title: String
) {
    IDLE("观看广告领取"),
    CREATING("准备中..."),
    LOADING_AD("加载广告中..."),
    PLAYING("播放中..."),
    POLLING("查询奖励中..."),
    FAILED("领取失败"),
    TIMEOUT("查询超时")
}
