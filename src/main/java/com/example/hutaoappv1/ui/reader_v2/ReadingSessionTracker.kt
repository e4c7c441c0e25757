/*
 * Measures active reading time for one chapter at a time and sends it in chunks. start resets the
 * counters and launches a coroutine loop that checks once a second and sends the time once 30
 * active seconds have built up. pause and resume move the running span into accumulatedMs. start,
 * onChapterChanged and stop first flush any unsent seconds through reportLeftover. savePending
 * stores the unsent seconds in SharedPreferences, and the companion's reportPending later reads
 * them, clears them and sends them.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.ui.reader.trackerPost
import android.content.Context
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 阅读会话追踪器
 */
class ReadingSessionTracker(
    private val scope: CoroutineScope
) {
    private var bookId = 0
    private var articleId = 0
    private var lastReportMs = 0L
    /**
     * Holds finished active spans that have not been sent yet; the open span since activeStartMs
     * counts only while isPaused is false.
     */
    private var accumulatedMs = 0L
    private var activeStartMs = 0L
    /**
     * Read by the launched loop as well as by the public methods, and starts as true so nothing is
     * timed before start.
     */
    @Volatile private var isPaused = true
    private var job: Job? = null
    /**
     * Recomputed on every start, so each chapter visit gets its own key.
     */
    private var readingKey = ""

    // 进度回调（由外部提供）
    private var progressProvider: (() -> Int)? = null

    /**
     * 启动追踪
     */
    fun start(bookId: Int, articleId: Int, getProgress: (() -> Int)? = null) {
        // 先上报上一次的剩余时间
        reportLeftover()

        this.bookId = bookId
        this.articleId = articleId
        this.readingKey = generateReadingKey(bookId, articleId)
        this.progressProvider = getProgress
        this.accumulatedMs = 0
        this.isPaused = false
        this.activeStartMs = System.currentTimeMillis()
        this.lastReportMs = System.currentTimeMillis()

        // Cancelling the previous job keeps only one reporting loop alive per tracker.
        job?.cancel()
        job = scope.launch {
            delay(1000)
            while (true) {
                // For example, after 30 s of reading getActiveSeconds returns 30, doReport sends
                // 30 and zeroes the count, so the next send comes about 30 active seconds later.
                if (!isPaused && getActiveSeconds() >= 30) {
                    doReport()
                }
                delay(1000)
            }
        }
    }

    /**
     * 暂停计时
     */
    fun pause() {
        if (!isPaused) {
            // For example, resuming at 10,000 ms and pausing at 25,500 ms adds 15,500 ms.
            accumulatedMs += System.currentTimeMillis() - activeStartMs
            isPaused = true
        }
    }

    /**
     * 恢复计时
     */
    fun resume() {
        if (isPaused) {
            isPaused = false
            activeStartMs = System.currentTimeMillis()
        }
    }

    /**
     * 切换文章
     */
    fun onChapterChanged(newBookId: Int, newArticleId: Int) {
        reportLeftover()
        // start calls reportLeftover again, but by then the counters were just reset, so it
        // usually finds under a second and sends nothing. The existing progressProvider is carried
        // over.
        start(newBookId, newArticleId, progressProvider)
    }

    /**
     * 停止追踪
     */
    fun stop() {
        reportLeftover()
        isPaused = true
        job?.cancel()
        job = null
    }

    /**
     * 保存待上报数据（供下次启动时上报）
     */
    fun savePending(context: Context) {
        // Without a started chapter there is nothing to save.
        if (bookId == 0 || articleId == 0) return

        val durationSec = getActiveSeconds()
        if (durationSec < 1) return

        val progress = progressProvider?.invoke() ?: 0

        context.getSharedPreferences("pending_session", Context.MODE_PRIVATE)
            .edit()
            .putInt("book_id", bookId)
            .putInt("article_id", articleId)
            .putString("reading_key", readingKey)
            .putInt("duration", durationSec)
            .putInt("progress", progress)
            .putLong("save_time", System.currentTimeMillis())
            .apply()

        // Resetting here stops the loop or a later flush from sending the same seconds again.
        accumulatedMs = 0
        activeStartMs = System.currentTimeMillis()
    }

    /**
     * 上报剩余时间
     */
    private fun reportLeftover() {
        if (bookId == 0 || articleId == 0) return

        if (!isPaused) {
            accumulatedMs += System.currentTimeMillis() - activeStartMs
        }
        // Integer division drops the sub-second part, so 2,999 ms becomes 2 s, and the reset below
        // discards the remaining 999 ms.
        val totalSec = (accumulatedMs / 1000).toInt()

        if (totalSec >= 1) {
            // The values are copied before launching because start overwrites these fields right
            // after this call returns.
            val capturedBookId = bookId
            val capturedArticleId = articleId
            val capturedReadingKey = readingKey
            val capturedProgress = progressProvider?.invoke() ?: 0
            scope.launch {
                doReportApi(capturedBookId, capturedArticleId, capturedReadingKey, totalSec, capturedProgress)
            }
        }

        accumulatedMs = 0
        activeStartMs = System.currentTimeMillis()
    }

    /**
     * 获取当前活跃秒数
     */
    private fun getActiveSeconds(): Int {
        val currentActiveMs = if (!isPaused) {
            System.currentTimeMillis() - activeStartMs
        } else 0L
        return ((accumulatedMs + currentActiveMs) / 1000).toInt()
    }

    /**
     * 执行上报
     */
    private suspend fun doReport() {
        if (!isPaused) {
            // The open span is moved into accumulatedMs and the start is reset so that span is not
            // counted twice.
            val newAccumulated = accumulatedMs + (System.currentTimeMillis() - activeStartMs)
            accumulatedMs = newAccumulated
            activeStartMs = System.currentTimeMillis()
        }
        val totalSec = (accumulatedMs / 1000).toInt()
        if (totalSec < 1) return

        val progress = progressProvider?.invoke() ?: 0
        doReportApi(bookId, articleId, readingKey, totalSec, progress)
        // Clearing after the send returns makes the next chunk start from zero.
        accumulatedMs = 0
        lastReportMs = System.currentTimeMillis()
    }

    /**
     * 执行上报API
     */
    internal suspend fun doReportApi(
        bookId: Int,
        articleId: Int,
        readingKey: String,
        duration: Int,
        readProgress: Int = 0
    ) {
        // If the user is not logged in or the ids are unset, nothing is sent.
        if (!UserSession.isLoggedIn || bookId == 0 || articleId == 0) return

        withContext(Dispatchers.IO) {
            try {
                // duration is clamped to 1..60 and progress to 0..100, so a 75-second leftover is
                // sent as 60.
                trackerPost(
                    "http://203.0.113.10:54726/api/app/an/a/api/report_reading_session.php",
                    mapOf(
                        "token" to UserSession.token,
                        "merchant_id" to AppConfig.MERCHANT_ID,
                        "site_id" to AppConfig.SITE_ID,
                        "book_id" to bookId,
                        "article_id" to articleId,
                        "reading_key" to readingKey,
                        "duration" to duration.coerceIn(1, 60),
                        "read_progress" to readProgress.coerceIn(0, 100),
                        "device_type" to 1
                    )
                )
            } catch (e: Exception) {
                // 静默失败
            }
        }
    }

    /**
     * 生成阅读会话key
     */
    private fun generateReadingKey(bookId: Int, articleId: Int): String {
        // The user uid, both ids and the current time are hashed, and each digest byte becomes two
        // lowercase hex digits, giving 32 characters.
        val raw = "${UserSession.userInfo.uid}_${bookId}_${articleId}_${System.currentTimeMillis()}"
        return MessageDigest.getInstance("MD5")
            .digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * 上报上次保存的待上报数据
         */
        fun reportPending(context: Context, scope: CoroutineScope) {
            val prefs = context.getSharedPreferences("pending_session", Context.MODE_PRIVATE)
            val bookId = prefs.getInt("book_id", 0)
            val articleId = prefs.getInt("article_id", 0)
            val readingKey = prefs.getString("reading_key", "") ?: ""
            val duration = prefs.getInt("duration", 0)
            val progress = prefs.getInt("progress", 0)
            val saveTime = prefs.getLong("save_time", 0L)

            // Missing keys read back as 0, so empty prefs return here.
            if (bookId == 0 || articleId == 0 || duration < 1) return

            // 超过1小时的数据丢弃
            if (System.currentTimeMillis() - saveTime > 3600000L) {
                prefs.edit().clear().apply()
                return
            }

            // Clearing before launching keeps a second call from sending the same record again.
            prefs.edit().clear().apply()

            scope.launch {
                // The new tracker exists only to reach doReportApi; its own counters are never
                // used.
                val tracker = ReadingSessionTracker(scope)
                tracker.doReportApi(bookId, articleId, readingKey, duration, progress)
            }
        }
    }
}
