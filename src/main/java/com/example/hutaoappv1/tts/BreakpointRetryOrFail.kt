/*
 * Retries realtime playback after a breakpoint by waiting, resetting the segmentation and location
 * state, and restarting from the retry paragraph.
 */
package com.example.hutaoappv1.tts

import android.content.Context
import kotlinx.coroutines.delay

internal suspend fun ReaderTtsController.breakpointRetryOrFail(
    attempt: Int,
    article: ReaderTtsArticle,
    retryParagraph: Int?,
    queuedTail: IntRange?,
    preserveQueuedAudio: Boolean,
    reason: String,
    context: Context,
) {
    // Linear backoff: attempt 3 waits 3,000 ms before the restart.
    delay(attempt * 1_000L)
    currentArticle = article
    startParagraphDPIndex = retryParagraph
    trimStartCharsInFirstParagraph = 0
    latestSegmentation = null
    latestCompactSourceParagraphs = emptyList()
    // Setting -1 drops any previously located paragraph.
    lastLocatedParagraphDPIndex = -1
    TtsDebugLog.d(
        "breakpoint retry realtime attempt=$attempt paragraph=$retryParagraph " +
            "queueTail=$queuedTail preserveQueue=$preserveQueuedAudio reason=$reason",
    )
    // Queued audio is kept only when preserveQueuedAudio is set.
    startRealtime(
        context,
        true,
        !preserveQueuedAudio,
    )
}
