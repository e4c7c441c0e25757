/*
 * Retries realtime streaming after a linear backoff, resetting position and segmentation state
 * before restarting it as a retry on the same audio player.
 */
package com.example.hutaoappv1.tts

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun ReaderTtsController.retryRealtimeAfterDelay(
    attempt: Int,
    article: ReaderTtsArticle,
    retryParagraph: Int?,
    queuedTail: IntRange?,
    reason: String,
    context: Context
) {
    // Attempt 3 waits 3000 ms.
    delay(attempt * 1_000L)
    currentArticle = article
    startParagraphDPIndex = retryParagraph
    trimStartCharsInFirstParagraph = 0
    latestSegmentation = null
    // Clears the previous stream's segmentation and located paragraph.
    latestCompactSourceParagraphs = emptyList()
    lastLocatedParagraphDPIndex = -1
    val bufferedCount = audioPlayer?.remainingPlayableCount() ?: 0
    TtsDebugLog.d(
        "retry realtime socket attempt=$attempt paragraph=$retryParagraph queueTail=$queuedTail buffered=$bufferedCount reason=$reason"
    )
    // The player is kept, so buffered audio can continue.
    startRealtime(context = context, isRetry = true, recreatePlayer = false)
}
