/*
 * Samples reading progress from a caller-supplied function and posts it for the current book and
 * article. start cancels any earlier loop, resets state, then polls every five seconds after a
 * five-second wait, sending only changed values within 0..100. pause and resume gate sampling
 * without ending the loop, and reportNow sends once outside it.
 */
package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReadingProgressReporter(private val scope: CoroutineScope) {
    private var job: Job? = null
    private var bookId: Int = 0
    private var articleId: Int = 0
    /**
     * -1 lies outside 0..100, so the first valid sample after start always differs and is sent.
     */
    private var lastReportedProgress: Int = -1
    /**
     * Volatile because pause and resume may be called from a thread other than the one running the
     * polling coroutine.
     */
    @Volatile private var isPaused = false

    fun start(bookId: Int, articleId: Int, getProgress: () -> Int) {
        stop()
        this.bookId = bookId
        this.articleId = articleId
        this.lastReportedProgress = -1
        this.isPaused = false

        job = scope.launch {
            delay(5000)   // 进入后5秒开始采集
            while (true) {
                if (!isPaused) {
                    val progress = getProgress()
                    // An out-of-range value is skipped without updating lastReportedProgress. For
                    // example, samples 42, 42, 43 send 42 and then 43.
                    if (progress != lastReportedProgress && progress in 0..100) {
                        lastReportedProgress = progress
                        reportProgress(bookId, articleId, progress)
                    }
                }
                val interval = 5_000L
                delay(interval)
            }
        }
    }

    fun pause() { isPaused = true }
    fun resume() { isPaused = false }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * Uses the ids from the last start and ignores lastReportedProgress, so a value already sent
     * is sent again.
     */
    fun reportNow(getProgress: () -> Int) {
        val progress = getProgress()
        if (progress in 0..100) {
            scope.launch { reportProgress(bookId, articleId, progress) }
        }
    }

    private suspend fun reportProgress(bookId: Int, articleId: Int, progress: Int) {
        if (!UserSession.isLoggedIn) return
        // Ids of zero mean start has not set them yet, so nothing is posted.
        if (bookId == 0 || articleId == 0) return
        withContext(Dispatchers.IO) {
            try {
                val url = "http://203.0.113.10:54726/api/app/an/a/api/report_progress.php"
                trackerPost(url, mapOf(
                    "token" to UserSession.token,
                    "merchant_id" to AppConfig.MERCHANT_ID,
                    "site_id" to AppConfig.SITE_ID,
                    "book_id" to bookId,
                    "article_id" to articleId,
                    "progress" to progress
                ))
            } catch (e: Exception) {
                // 静默失败
            }
        }
    }
}
