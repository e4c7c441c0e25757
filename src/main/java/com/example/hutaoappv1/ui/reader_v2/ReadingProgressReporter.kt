/*
 * Periodically sends the reader's progress for one book and article to a remote endpoint, using a
 * coroutine loop in the supplied scope. start cancels any earlier loop, stores the ids, then
 * checks the caller's progress function every five seconds. It sends a value only when it has
 * changed and lies in 0..100. pause and resume flip a flag that the loop checks, stop cancels the
 * loop, and reportNow sends once using the ids from the last start.
 */
package com.example.hutaoappv1.ui.reader_v2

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
 * 阅读进度上报器（无UI依赖）。
 * 5秒节流，仅0..100内的进度上报，未登录不上报。
 */
class ReadingProgressReporter(private val scope: CoroutineScope) {

    private var job: Job? = null
    /**
     * -1 lies outside 0..100, so the first valid value sampled always counts as a change and is
     * sent.
     */
    private var lastReportedProgress = -1
    private var bookId = 0
    private var articleId = 0

    /** 暂停标记：为true时跳过定时上报 */
    @Volatile private var isPaused = false

    /** 开始定时上报（进度在0..100内才上报） */
    fun start(bookId: Int, articleId: Int, getProgress: () -> Int) {
        // Cancelling first keeps only one loop checking progress at a time.
        stop()
        this.bookId = bookId
        this.articleId = articleId
        lastReportedProgress = -1
        isPaused = false

        job = scope.launch {
            // 首次等待5秒再采集
            delay(5_000)
            while (true) {
                if (!isPaused) {
                    val p = getProgress()
                    // 新进度变化且合法才上报
                    if (p != lastReportedProgress && p in 0..100) {
                        // Recorded before sending, so a failed post is not retried until the
                        // progress changes; sampling 42 twice sends it once.
                        lastReportedProgress = p
                        reportProgress(bookId, articleId, p)
                    }
                }
                delay(5_000)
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
     * 立即上报一次当前进度。
     */
    fun reportNow(getProgress: () -> Int) {
        // Skips the change check and leaves lastReportedProgress untouched: if the loop last sent
        // 40, sending 42 here makes the loop send 42 again.
        val p = getProgress()
        if (p in 0..100) {
            scope.launch {
                reportProgress(bookId, articleId, p)
            }
        }
    }

    private suspend fun reportProgress(bookId: Int, articleId: Int, progress: Int) {
        // Ids of 0, their value before any start, stop the send.
        if (!UserSession.isLoggedIn || bookId == 0 || articleId == 0) return
        // Runs the post on the IO dispatcher, and any exception is swallowed so the loop keeps
        // running.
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
            } catch (e: Exception) {
                // 静默失败
            }
        }
    }
}
