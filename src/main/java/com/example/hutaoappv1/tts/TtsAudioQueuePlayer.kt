/*
 * Plays synthesized sentence audio through an ExoPlayer queue that a MediaSession exposes to the
 * playback service. enqueue writes a sentence's byte chunks to an AAC file in the cache folder
 * before queueing it, and enqueueRemote queues a caller-given URI directly. Player listener events
 * are turned into the constructor callbacks, and queueItems maps each mediaId back to its sentence
 * for onSentenceStarted. desiredPlayWhenReady holds the requested play or pause state and is
 * re-applied each time an item is added. stop() empties the queue and bumps stopGeneration so that
 * pending file writes are dropped, while release() additionally frees the session and player and
 * stops the service.
 */
package com.example.hutaoappv1.tts

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.net.toUri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.util.BitmapLoader
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CacheBitmapLoader
import androidx.media3.session.MediaSession
import java.io.File
import kotlin.ranges.IntRange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * title and subtitle label items queued by enqueue, while enqueueRemote passes its own labels; a
 * non-null coverUri is set as artwork on every queued item.
 */
class TtsAudioQueuePlayer(
    context: Context,
    private val title: String,
    private val subtitle: String,
    private val coverUri: Uri? = null,
    private val onSentenceStarted: (TtsSentenceAudio) -> Unit,
    private val onPlaybackCompleted: () -> Unit,
    private val onError: (String) -> Unit,
    private val onQueueChanged: (Int) -> Unit = {},
    private val onExternalPlayPause: (isPlaying: Boolean) -> Unit = {},
    private val onPositionChanged: (currentPositionMs: Long, durationMs: Long) -> Unit = { _, _ -> },
    private val onPlaybackSpeedChanged: (Float) -> Unit = {}
) {
    private val appContext = context.applicationContext
    // SupervisorJob keeps one failed write from cancelling other enqueues, and Main.immediate
    // brings work back to the main thread after each file write.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Entries are added per queued item and removed only by stop(), so this holds played items
    // too; reusing a mediaId replaces the sentence but keeps its original insertion position.
    private val queueItems = LinkedHashMap<String, TtsSentenceAudio>()
    private val tempDir = File(appContext.cacheDir, "reader_tts")
    // Transition, isPlaying and ready events can all fire for one item, and this id makes
    // onSentenceStarted run once per item start.
    private var lastStartedMediaId: String? = null
    private var playbackServiceStarted = false
    private var released = false
    // Set by pause/resume and by user-request play-state changes, and pushed to playWhenReady on
    // every enqueueMediaItem.
    private var desiredPlayWhenReady = true
    // Captured by enqueue before its file write and compared afterwards, so writes that finish
    // after a stop() are not queued.
    private var stopGeneration = 0
    // File writes and cache deletes of every player run one at a time, in the order they were
    // launched, so a released player's delete of the shared folder cannot remove a newer one's files.
    companion object {
        private val fileDispatcher = Dispatchers.IO.limitedParallelism(1)
    }

    private val player: ExoPlayer
    private val mediaSession: MediaSession

    init {
        val exoPlayer = ExoPlayer.Builder(appContext).build()
        exoPlayer.addListener(
            object : Player.Listener {
                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    if (!released && mediaItem?.mediaId != null) {
                        notifySentenceStartedIfPlaying(mediaItem.mediaId)
                        onQueueChanged(remainingPlayableCount())
                    }
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    // Audio-focus loss, becoming-noisy and similar changes carry other reasons, so
                    // they leave desiredPlayWhenReady unchanged.
                    if (!released && reason == Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST) {
                        desiredPlayWhenReady = playWhenReady
                        onExternalPlayPause(playWhenReady)
                    }
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (!released && isPlaying) {
                        notifyCurrentSentenceStartedIfPlaying()
                    }
                }

                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (released) return
                    if (playbackState == Player.STATE_READY && exoPlayer.playWhenReady) {
                        notifyCurrentSentenceStartedIfPlaying()
                    }
                    // Duration becomes known only once the item is ready, so position and duration
                    // metadata are published here.
                    if (playbackState == Player.STATE_READY) {
                        notifyPositionChanged()
                        publishDurationMetadataIfNeeded()
                    }
                    if (playbackState == Player.STATE_ENDED) {
                        // Fires when the last queued item finishes; a later enqueue re-prepares
                        // the player from STATE_ENDED.
                        onPlaybackCompleted()
                    }
                }

                override fun onPositionDiscontinuity(
                    oldPosition: Player.PositionInfo,
                    newPosition: Player.PositionInfo,
                    reason: Int
                ) {
                    if (!released) notifyPositionChanged()
                }

                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                    if (!released) onPlaybackSpeedChanged(playbackParameters.speed)
                }

                override fun onPlayerError(error: PlaybackException) {
                    if (!released) onError(error.message ?: "听书播放失败")
                }
            }
        )
        player = exoPlayer
        val cacheBitmapLoader = CacheBitmapLoader(TtsArtworkBitmapLoader(appContext))
        mediaSession = MediaSession.Builder(appContext, exoPlayer)
            .setId("reader_tts")
            .setBitmapLoader(cacheBitmapLoader)
            .build()
        // The playback service reads this shared slot; release() clears it only if it still holds
        // this session.
        ReaderTtsPlaybackService.currentSession = mediaSession
    }

    private fun notifySentenceStartedIfPlaying(mediaId: String) {
        // All four must hold: for example, a transition while paused records nothing, and the
        // start is reported later by onIsPlayingChanged once playback begins.
        if (player.playWhenReady && desiredPlayWhenReady && player.isPlaying && lastStartedMediaId != mediaId) {
            lastStartedMediaId = mediaId
            queueItems[mediaId]?.let(onSentenceStarted)
        }
    }

    private fun notifyCurrentSentenceStartedIfPlaying() {
        val index = player.currentMediaItemIndex
        // currentMediaItemIndex can point outside an empty timeline, so it is range-checked before
        // getMediaItemAt.
        if (index in 0 until player.mediaItemCount) {
            notifySentenceStartedIfPlaying(player.getMediaItemAt(index).mediaId)
        }
    }

    private fun notifyPositionChanged() {
        if (released) return
        val current = currentPositionMs()
        val duration = durationMs()
        onPositionChanged(current, duration)
    }

    private fun publishDurationMetadataIfNeeded() {
        if (released) return
        val duration = durationMs()
        // durationMs() returns 0 for unknown durations, which are never written into metadata.
        if (duration <= 0L) return
        val index = player.currentMediaItemIndex
        if (index < 0 || index >= player.mediaItemCount) return
        val item = player.getMediaItemAt(index)
        val currentDuration = item.mediaMetadata.durationMs ?: 0L
        // Metadata is patched only while the item has no duration, so the replaceMediaItem events
        // this causes do not repeat the update.
        if (currentDuration > 0L) return
        val newMetadata = item.mediaMetadata.buildUpon()
            .setDurationMs(duration)
            .build()
        val newItem = item.buildUpon()
            .setMediaMetadata(newMetadata)
            .build()
        runCatching {
            player.replaceMediaItem(index, newItem)
        }.onFailure { error ->
            TtsDebugLog.e("publish duration metadata failed: ${error.message}", error)
        }
    }

    fun enqueue(sentence: TtsSentenceAudio) {
        val chunks = sentence.chunks.toList()
        // An empty sentence writes no file and queues nothing.
        if (chunks.isEmpty()) return
        val generation = stopGeneration
        scope.launch {
            val file = withContext(fileDispatcher) {
                tempDir.mkdirs()
                // Characters outside letters, digits, underscore and hyphen become underscores,
                // e.g. "a/b" with seq 3 gives "a_b_3.aac", and that file name without extension
                // becomes the mediaId.
                val safeReqId = sentence.reqID.replace(Regex("[^A-Za-z0-9_\\-]"), "_")
                File(tempDir, "${safeReqId}_${sentence.sentenceSeq}.aac").also { output ->
                    output.outputStream().use { stream ->
                        chunks.forEach(stream::write)
                    }
                }
            }
            // The write may finish after release() has run, so the file is removed here instead of
            // being queued.
            if (released) {
                withContext(Dispatchers.IO) { file.delete() }
                return@launch
            }
            // A stop() happened while writing, so this item belongs to the old queue; its file is
            // left to the folder delete that stop launched.
            if (generation != stopGeneration) return@launch
            enqueueMediaItem(
                mediaId = file.nameWithoutExtension,
                uri = file.toUri().toString(),
                sentence = sentence,
                mediaTitle = title,
                mediaSubtitle = subtitle,
                mediaDetail = sentence.sentenceText.take(80)
            )
        }
    }

    // Runs synchronously with no file write and no generation check; mediaId should be unique,
    // since it keys queueItems.
    fun enqueueRemote(
        mediaId: String,
        uri: String,
        sentence: TtsSentenceAudio,
        mediaTitle: String,
        mediaSubtitle: String
    ) {
        enqueueMediaItem(
            mediaId = mediaId,
            uri = uri,
            sentence = sentence,
            mediaTitle = mediaTitle,
            mediaSubtitle = mediaSubtitle,
            mediaDetail = sentence.sentenceText.take(80)
        )
    }

    private fun enqueueMediaItem(
        mediaId: String,
        uri: String,
        sentence: TtsSentenceAudio,
        mediaTitle: String,
        mediaSubtitle: String,
        mediaDetail: String
    ) {
        if (released) return
        // Stored before addMediaItem, because adding can fire a transition that looks up this
        // entry at once.
        queueItems[mediaId] = sentence
        val metadataBuilder = MediaMetadata.Builder()
            .setTitle(mediaTitle)
            .setArtist(mediaSubtitle)
            .setAlbumTitle(mediaDetail)
            .setDisplayTitle(mediaTitle)
            .setSubtitle(mediaSubtitle)
            .setIsBrowsable(false)
            .setIsPlayable(true)
        coverUri?.let(metadataBuilder::setArtworkUri)
        val item = MediaItem.Builder()
            .setMediaId(mediaId)
            .setUri(uri)
            .setMediaMetadata(metadataBuilder.build())
            .build()
        player.addMediaItem(item)
        // After stop() or an error the player is idle, and after the last item it is ended, so
        // either state needs prepare() before new items play.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            player.prepare()
        }
        player.playWhenReady = desiredPlayWhenReady
        startPlaybackService()
        // The count includes the current item: 5 items at index 2 gives 3.
        onQueueChanged(remainingPlayableCount())
    }

    private fun startPlaybackService() {
        // Starts the service once per player; a failed start resets the flag so the next enqueue
        // retries.
        if (playbackServiceStarted || released) return
        playbackServiceStarted = true
        runCatching {
            appContext.startService(Intent(appContext, ReaderTtsPlaybackService::class.java))
        }.onFailure { error ->
            playbackServiceStarted = false
            TtsDebugLog.e("start playback service failed: ${error.message}", error)
        }
    }

    fun remainingPlayableCount(): Int = if (player.mediaItemCount <= 0) 0
    else (player.mediaItemCount - player.currentMediaItemIndex.coerceAtLeast(0)).coerceAtLeast(0)

    // Walks queueItems in insertion order and returns the range from the last article segment that
    // has one, or null.
    fun lastQueuedArticleParagraphRange(): IntRange? =
        queueItems.values.asSequence()
            .filter { it.purpose == TtsRequestPurpose.ArticleSegment }
            .mapNotNull { it.paragraphDPRange }
            .lastOrNull()

    fun hasPendingPlayback(): Boolean =
        !released && player.mediaItemCount > 0 && player.playbackState != Player.STATE_ENDED

    fun currentPositionMs(): Long {
        if (released) return 0L
        return player.currentPosition.coerceAtLeast(0L)
    }

    fun durationMs(): Long {
        if (released) return 0L
        val duration = player.duration
        // Both an unknown (C.TIME_UNSET) and a non-positive duration are reported as 0.
        return if (duration <= 0L || duration == C.TIME_UNSET) 0L else duration
    }

    fun seekTo(positionMs: Long) {
        if (released) return
        val safePositionMs = positionMs.coerceAtLeast(0L)
        val duration = durationMs()
        // With a 10,000 ms item, 12,000 seeks to 10,000 and -5 seeks to 0; with an unknown
        // duration only the lower bound applies.
        val targetPositionMs = if (duration > 0L) safePositionMs.coerceIn(0L, duration) else safePositionMs
        player.seekTo(targetPositionMs)
    }

    fun setPlaybackSpeed(speed: Float) {
        if (released) return
        // Speeds are kept within 0.5 to 2.0, so 3.0 plays at 2.0.
        player.playbackParameters = PlaybackParameters(speed.coerceIn(0.5f, 2.0f))
    }

    fun pause() {
        // Clearing the desired state first keeps a later enqueue from restarting playback.
        desiredPlayWhenReady = false
        player.pause()
    }

    fun resume() {
        desiredPlayWhenReady = true
        player.play()
    }

    fun stop() {
        desiredPlayWhenReady = false
        // Reset so that a reused mediaId starting after stop() is reported again.
        lastStartedMediaId = null
        player.stop()
        player.clearMediaItems()
        queueItems.clear()
        stopGeneration++
        scope.launch(fileDispatcher) {
            // Runs on the shared single-thread file dispatcher, after file writes already queued
            // there.
            tempDir.deleteRecursively()
        }
    }

    fun release() {
        if (released) return
        released = true
        // released is already true, so listener events fired during stop() and teardown are
        // ignored.
        stop()
        mediaSession.release()
        // Another player may have replaced the shared session, and that newer session is left in
        // place.
        if (ReaderTtsPlaybackService.currentSession === mediaSession) {
            ReaderTtsPlaybackService.currentSession = null
        }
        player.release()
        // A failure to stop the service is ignored so that teardown still completes.
        runCatching {
            appContext.stopService(Intent(appContext, ReaderTtsPlaybackService::class.java))
        }
        playbackServiceStarted = false
    }
}
