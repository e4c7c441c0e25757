/*
 * Thin suspend wrapper that returns the Result from createVideoAd unchanged.
 */
package com.example.hutaoappv1.ui.screens

import com.google.gson.Gson

/**
 * 创建视频广告
 */
suspend fun createVideoAdResult(gson: Gson): Result<String> {
    return createVideoAd(gson)
}
