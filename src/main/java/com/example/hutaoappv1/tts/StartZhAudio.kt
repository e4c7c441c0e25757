/*
 * Requests playback URLs for an audio item and plays from the first one. A failed result, missing
 * data or an empty URL list reports a message instead.
 */
package com.example.hutaoappv1.tts

import android.content.Context
import com.example.hutaoappv1.data.model.UserSession

internal suspend fun ReaderTtsController.loadZhAudio(item: ZhAudioItem, context: Context) {
    val result = ReaderTtsRepository.getZhAudioUrl(
        tsId = item.tsID,
        token = UserSession.token
    )
    val payload = result.data
    if (result.success && payload != null && payload.audioURLs.isNotEmpty()) {
        activeZhAudioUrls = payload.audioURLs
        activeZhAudioUrlIndex = 0
        playActiveZhAudioUrl(context.applicationContext)
    } else {
        failWithMessage(result.message.ifBlank { "获取播放链接失败" })
    }
}
