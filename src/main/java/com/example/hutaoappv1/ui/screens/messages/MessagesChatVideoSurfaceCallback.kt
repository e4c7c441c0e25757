/*
 * Drives video playback for the chat preview surface. When the surface is created, it builds a
 * MediaPlayer for the preview URL, stores it in the shared player reference and prepares it
 * asynchronously. The player's callbacks then update shared Compose states for aspect ratio,
 * loading, duration, playing, completion and control visibility. Preparation starts playback at
 * once, completion clears the playing flag and shows the controls, and a destroyed surface only
 * detaches the display.
 */
package com.example.hutaoappv1.ui.screens.messages

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.SurfaceHolder
import androidx.compose.runtime.MutableState

internal class MessagesChatVideoSurfaceCallback(
    private val mediaPlayerRef: MutableState<MediaPlayer?>,
    private val ctx: Context,
    private val previewVideoUrlState: MutableState<String>,
    private val videoAspectRatioState: MutableState<Float>,
    private val videoLoadingState: MutableState<Boolean>,
    private val videoDurationMsState: MutableState<Int>,
    private val videoPlayingState: MutableState<Boolean>,
    private val videoCompletedState: MutableState<Boolean>,
    private val showControlsState: MutableState<Boolean>
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        // A player left from an earlier surface is released before its replacement is created.
        mediaPlayerRef.value?.let { old -> runCatching { old.release() } }
        val mp = MediaPlayer()
        // It is stored before setup, so the reference points at this player even if a setup step
        // below throws.
        mediaPlayerRef.value = mp
        // Any setup failure is swallowed, and since no listener is then registered, this class
        // leaves the loading state unchanged.
        runCatching {
            mp.setDataSource(ctx, Uri.parse(previewVideoUrlOf(previewVideoUrlState)))
            mp.setDisplay(holder)
            mp.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            mp.setOnPreparedListener { player ->
                onPrepared(player)
            }
            mp.setOnVideoSizeChangedListener { player, width, height ->
                onVideoSizeChanged(player, width, height)
            }
            mp.setOnCompletionListener { player ->
                onCompletion(player)
            }
            mp.setOnErrorListener { player, what, extra ->
                onError(player, what, extra)
            }
            mp.prepareAsync()
        }
    }

    private fun onPrepared(player: MediaPlayer) {
        val w = player.videoWidth
        val h = player.videoHeight
        // A zero width or height leaves the ratio unchanged and avoids dividing by zero; for
        // example, 1920 by 1080 gives about 1.78.
        if (w > 0 && h > 0) {
            setVideoAspectRatio(videoAspectRatioState, w.toFloat() / h)
        }
        setVideoLoading(videoLoadingState, false)
        setVideoDurationMs(videoDurationMsState, player.duration)
        player.start()
        setVideoPlaying(videoPlayingState, true)
        setVideoCompleted(videoCompletedState, false)
    }

    private fun onVideoSizeChanged(player: MediaPlayer, width: Int, height: Int) {
        if (width > 0 && height > 0) {
            setVideoAspectRatio(videoAspectRatioState, width.toFloat() / height)
        }
    }

    private fun onCompletion(player: MediaPlayer) {
        setVideoPlaying(videoPlayingState, false)
        setVideoCompleted(videoCompletedState, true)
        setShowControls(showControlsState, true)
    }

    private fun onError(player: MediaPlayer, what: Int, extra: Int): Boolean {
        setVideoLoading(videoLoadingState, false)
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // The player is kept rather than released here, so it is the next surfaceCreated call that
        // releases it before making a new one.
        runCatching { mediaPlayerRef.value?.setDisplay(null) }
    }
}
