package com.example.hutaoappv1.ui.screens.messages

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

/* One-line reads and writes of the chat's media states, as the media preview's pieces call them. */

internal fun previewVideoUrlOf(state: MutableState<String>): String = state.value

internal fun closeVideoPreview(mediaPlayerRef: MutableState<MediaPlayer?>, previewVideoUrl: MutableState<String>) {
    runCatching { mediaPlayerRef.value?.release() }
    mediaPlayerRef.value = null
    previewVideoUrl.value = ""
}

internal fun dragOffsetYOf(state: MutableState<Float>): Float = state.value
internal fun setDragOffsetY(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readDragOffsetY(state: MutableState<Float>): Float = state.value
internal fun writeDragOffsetY(state: MutableState<Float>, value: Float) { state.value = value }
internal fun readPreviewScale(state: MutableState<Float>): Float = state.value
internal fun writePreviewImageUrl(state: MutableState<String>, value: String) { state.value = value }
internal fun writeShowSaveSheet(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setVideoAspectRatio(state: MutableState<Float>, value: Float) { state.value = value }
internal fun setVideoLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setVideoDurationMs(state: MutableState<Int>, value: Int) { state.value = value }
internal fun setVideoPlaying(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setVideoCompleted(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowControls(state: MutableState<Boolean>, value: Boolean) { state.value = value }
