/*
 * Builds a fresh MediaPlayer for playUrl each time the surface is created, stores it in the shared
 * ref, and reports its progress through the passed Compose states. Preparation is asynchronous.
 * When it finishes, the player sets the aspect ratio and duration and then starts playback.
 * Completion marks the video done and shows the controls, while errors and setup exceptions only
 * clear loading. On surface destruction only the display is detached, and releasing the player is
 * left to the ref's owner, such as VideoPlayerDisposable.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder

import androidx.compose.runtime.MutableState

internal class BbsVideoSurfaceCallback(
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val context: Context,
    private val playUrl: String,
    private val videoAspectRatio: MutableState<Float>,
    private val videoLoading: MutableState<Boolean>,
    private val videoDurationMs: MutableState<Int>,
    private val videoPlaying: MutableState<Boolean>,
    private val videoCompleted: MutableState<Boolean>,
    private val showControls: MutableState<Boolean>
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // A recreated surface would otherwise leave the earlier player unreleased. Any failure
        // while releasing it is ignored.
        runCatching { mediaPlayerRef.value?.release() }
        val player = MediaPlayer().also { mediaPlayerRef.value = it }
        try {
            player.setDataSource(context, Uri.parse(playUrl))
            player.setDisplay(holder)
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            player.setOnPreparedListener { mp ->
                val w = mp.videoWidth
                val h = mp.videoHeight
                // Zero sizes are skipped so the ratio is never divided by zero. For example,
                // 1920x1080 gives about 1.78.
                if (w > 0 && h > 0) {
                    videoAspectRatio.value = w.toFloat() / h.toFloat()
                }
                videoLoading.value = false
                videoDurationMs.value = mp.duration
                mp.start()
                videoPlaying.value = true
                videoCompleted.value = false
            }
            player.setOnVideoSizeChangedListener { _, w, h ->
                if (w > 0 && h > 0) {
                    videoAspectRatio.value = w.toFloat() / h.toFloat()
                }
            }
            player.setOnCompletionListener {
                videoPlaying.value = false
                videoCompleted.value = true
                showControls.value = true
            }
            player.setOnErrorListener { _, _, _ ->
                videoLoading.value = false
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener. Playing therefore stays unchanged.
                true
            }
            player.prepareAsync()
        } catch (_: Throwable) {
            videoLoading.value = false
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            mediaPlayerRef.value?.setDisplay(null)
        } catch (_: Throwable) {
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
}
