/*
 * Holds Compose-observable preview state: an image URL for the large preview, a fullscreen video
 * URL, and the ID of at most one active inline video. An empty URL means that layer is closed, and
 * a null ID means no inline video is active. Opening fullscreen clears the inline ID first.
 * Closing fullscreen leaves the ID null.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * BBS 媒体预览状态：大图预览、内嵌视频与全屏视频。
 */
class BbsMediaPreviewController {
    var previewImageUrl by mutableStateOf("")

    var previewVideoUrl by mutableStateOf("")

    var activeInlineVideoId by mutableStateOf<String?>(null)

    /**
     * 打开大图预览。
     */
    fun openImage(url: String) {
        previewImageUrl = url
    }

    /**
     * 关闭大图预览。
     */
    fun closeImage() {
        previewImageUrl = ""
    }

    /**
     * 播放一个内嵌视频，同一时间只记录一个激活的内嵌视频。
     *
     * @param videoId 视频块 ID。
     */
    fun playInline(videoId: String) {
        activeInlineVideoId = videoId
    }

    /**
     * 停止当前内嵌视频。
     *
     * @param videoId 指定只停止某个视频；传 null 时无条件停止当前激活视频。
     */
    fun stopInline(videoId: String? = null) {
        // When an ID is given, the method clears the state only if that video is still the active
        // one. A stale card's stop call therefore cannot cancel a video started later.
        if (videoId == null || activeInlineVideoId == videoId) {
            activeInlineVideoId = null
        }
    }

    /**
     * 打开全屏视频层级，并立即停止内嵌播放器。
     */
    fun openFullscreenVideo(url: String) {
        activeInlineVideoId = null
        previewVideoUrl = url
    }

    /**
     * 关闭全屏视频层级，内嵌卡片不会自动恢复。
     */
    fun closeFullscreenVideo() {
        previewVideoUrl = ""
    }
}
