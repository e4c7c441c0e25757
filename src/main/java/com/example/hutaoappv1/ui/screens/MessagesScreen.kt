/*
 * Supports a full-screen media preview in a chat screen. It saves the previewed image off the main
 * thread, handles taps, long presses and downward drags on the preview, and drives a MediaPlayer
 * bound to a SurfaceHolder. All of these share state through MutableState holders passed in by the
 * caller, so playback flags and control visibility stay consistent between gestures and surface
 * callbacks. The surface callback creates and publishes the player, and the tap handler acts on
 * whichever instance mediaPlayerRef holds when it fires.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.example.hutaoappv1.ui.screens.messages.saveMessagesMediaToGallery

/**
 * Runs the gallery save on the IO dispatcher, then writes a success or failure hint back in the
 * caller's context. It always saves in image mode from the image URL.
 */
private suspend fun messageChatScreenSaveMedia(
    context: Context,
    previewImageUrl: MutableState<String>,
    operationHint: MutableState<String>
) {
    val saved = withContext(Dispatchers.IO) {
        saveMessagesMediaToGallery(context, previewImageUrl.value, videoMode = false)
    }
    operationHint.value = if (saved) "已保存到相册" else "保存失败"
}

private suspend fun PointerInputScope.messageChatScreenTapGestures(
    showSaveSheet: MutableState<Boolean>,
    mediaPlayerRef: MutableState<MediaPlayer?>,
    videoCompleted: MutableState<Boolean>,
    videoLoading: MutableState<Boolean>,
    showControls: MutableState<Boolean>,
    videoPlaying: MutableState<Boolean>
) {
    // A long press opens the save sheet whatever the playback state.
    detectTapGestures(
        onLongPress = { showSaveSheet.value = true },
        onTap = {
            // While the video is playable, a tap first reveals the controls and then toggles playback;
            // otherwise it only toggles the controls.
            if (!videoCompleted.value && !videoLoading.value) {
                if (showControls.value) {
                    // runCatching swallows any exception the player throws, for example when it is
                    // not prepared yet. In that case videoPlaying is left unchanged, because it is
                    // only updated after pause or start succeeds.
                    mediaPlayerRef.value?.let { mp ->
                        runCatching {
                            if (mp.isPlaying) {
                                mp.pause()
                                videoPlaying.value = false
                            } else {
                                mp.start()
                                videoPlaying.value = true
                            }
                        }
                    }
                } else {
                    showControls.value = true
                }
            } else {
                // While the video is loading or after it has completed, taps cannot start playback
                // and only show or hide the controls.
                showControls.value = !showControls.value
            }
        }
    )
}

private suspend fun PointerInputScope.messageChatScreenDragGestures(
    dragOffsetY: MutableState<Float>,
    mediaPlayerRef: MutableState<MediaPlayer?>,
    previewVideoUrl: MutableState<String?>
) {
    // Dragging down far enough dismisses the video preview.
    detectVerticalDragGestures(
        onDragEnd = {
            if (dragOffsetY.value > 100f) {
                // Only downward travel accumulates. Drags of 60 and 50 pixels total 110, which
                // exceeds 100 and closes the preview, while a total of 90 only resets the offset
                // to zero.
                messageChatScreenCloseVideoPreview(mediaPlayerRef, previewVideoUrl)
            }
            dragOffsetY.value = 0f
        },
        onDragCancel = { dragOffsetY.value = 0f },
        onVerticalDrag = { change, dragAmount ->
            if (dragAmount > 0f) {
                // Upward movement is neither consumed nor counted, so it can reach other handlers,
                // and the offset never goes below zero.
                change.consume()
                dragOffsetY.value = (dragOffsetY.value + dragAmount).coerceAtLeast(0f)
            }
        }
    )
}

/**
 * Ties a MediaPlayer's lifecycle to a SurfaceHolder and reports preparation, size, completion and
 * errors back into the shared state.
 */
private class MessageChatScreenVideoCallback(
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val ctx: Context,
    private val previewVideoUrl: MutableState<String?>,
    private val videoAspectRatio: MutableState<Float>,
    private val videoLoading: MutableState<Boolean>,
    private val videoDurationMs: MutableState<Int>,
    private val videoPlaying: MutableState<Boolean>,
    private val videoCompleted: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>
) : SurfaceHolder.Callback {

    /**
     * Creates a fresh player each time the surface appears and publishes it through mediaPlayerRef
     * so the tap and drag handlers act on the current instance; the previous one is released
     * first.
     */
    override fun surfaceCreated(h: SurfaceHolder) {
        mediaPlayerRef.value?.let { old -> runCatching { old.release() } }
        val mp = MediaPlayer()
        mediaPlayerRef.value = mp
        // Any setup failure, such as a bad URI, is swallowed. The player stays published but never
        // prepares.
        runCatching {
            mp.setDataSource(ctx, Uri.parse(previewVideoUrl.value))
            mp.setDisplay(h)
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            mp.setOnPreparedListener { r ->
                val w = r.videoWidth
                val hh = r.videoHeight
                // A 1920x1080 video gives about 1.78, and zero dimensions keep the previous ratio.
                if (w > 0 && hh > 0) videoAspectRatio.value = w.toFloat() / hh.toFloat()
                videoLoading.value = false
                videoDurationMs.value = r.duration
                // Playback starts automatically as soon as the player is prepared.
                r.start()
                videoPlaying.value = true
                videoCompleted.value = false
            }
            mp.setOnVideoSizeChangedListener { _, w, hh ->
                if (w > 0 && hh > 0) videoAspectRatio.value = w.toFloat() / hh.toFloat()
            }
            mp.setOnCompletionListener {
                videoPlaying.value = false
                videoCompleted.value = true
                showControls.value = true
            }
            // Returning true marks the error as handled, so the completion listener is not invoked
            // as well. Only the loading flag is cleared.
            mp.setOnErrorListener { _, _, _ ->
                videoLoading.value = false
                true
            }
            mp.prepareAsync()
        }
    }
    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
    /**
     * Only detaches the display. The player is not released here, so it lives until the next
     * surfaceCreated releases it.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { runCatching { mediaPlayerRef.value?.setDisplay(null) } }
}
