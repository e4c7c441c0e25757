/*
 * Periodically reads a caller-supplied reading progress value and sends it to a remote tracker,
 * skipping unchanged values. start launches a loop in the given scope that waits five seconds,
 * then reads progress every five seconds while not paused. It reports only when the value differs
 * from the last one sent and lies within 0..100. pause and resume toggle a flag the loop checks,
 * stop cancels the loop, and reportNow sends a one-off value using the IDs stored by the last
 * start.
 */
package com.example.hutaoappv1.ui.reader_v3

import com.example.hutaoappv1.ui.reader.trackerPost
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 阅读进度上报器
 *
 * - 5 秒定时轮询阅读进度
 * - 只在进度真正变化时上报（去重）
 * - 可暂停 / 恢复 / 停止轮询
 */
class ReadingProgressReporter(
    private val scope: CoroutineScope
) {
    companion object {
        private const val POLL_INTERVAL_MS = 5_000L
    }

    private var job: Job? = null
    /**
     * -1 never equals a valid reading, so the first valid value, even 0, counts as a change.
     */
    private var lastReportedProgress = -1
    @Volatile
    private var isPaused = false
    private var bookId = 0
    private var articleId = 0

    fun start(bookId: Int, articleId: Int, getProgress: () -> Int) {
        // Cancelling first keeps at most one polling loop running per reporter.
        stop()
        this.bookId = bookId
        this.articleId = articleId
        lastReportedProgress = -1
        isPaused = false
        job = scope.launch {
            // 延迟启动
            delay(5_000)
            while (true) {
                if (!isPaused) {
                    val progress = getProgress()
                    // For example, reading 42 twice sends only the first; 101 is ignored and
                    // leaves lastReportedProgress unchanged.
                    if (progress != lastReportedProgress && progress in 0..100) {
                        // Recorded before sending, so a failed request is not retried until the
                        // progress changes.
                        lastReportedProgress = progress
                        reportProgress(bookId, articleId, progress)
                    }
                }
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun pause() {
        isPaused = true
    }

    fun resume() {
        isPaused = false
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /**
     * 立即上报当前进度
     */
    fun reportNow(getProgress: () -> Int) {
        // Does not update lastReportedProgress, so the loop may later send the same value again.
        val progress = getProgress()
        if (progress in 0..100) {
            scope.launch {
                reportProgress(bookId, articleId, progress)
            }
        }
    }

    private suspend fun reportProgress(bookId: Int, articleId: Int, progress: Int) {
        // bookId and articleId stay 0 until start sets them, so calling reportNow earlier sends
        // nothing.
        if (!UserSession.isLoggedIn || bookId == 0 || articleId == 0) return
        withContext(Dispatchers.IO) {
            try {
                trackerPost(
                    "http://203.0.113.10:54726/api/app/an/a/api/report_progress.php",
                    mapOf(
                        "token" to UserSession.token,
                        "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID,
                        "book_id" to bookId,
                        "article_id" to articleId,
                        "progress" to progress
                    )
                )
            } catch (_: Exception) {
                // 静默失败
            }
        }
    }
}
