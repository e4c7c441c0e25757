/*
 * Measures how long a chapter stays actively open and sends that time to a reading-session
 * endpoint in chunks. start() resets the counters and launches a loop in the given scope that
 * sends once 30 active seconds build up. pause() and resume() fold running time into
 * accumulatedMs, so paused stretches never count. Switching chapters or stopping first flushes the
 * leftover seconds. savePending() stores unsent time in SharedPreferences, and the companion's
 * reportPending() later sends it once and clears it.
 */
package com.example.hutaoappv1.ui.reader_v3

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
 * 阅读会话计时器
 * 管理阅读时长追踪和上报。
 */
class ReadingSessionTracker(private val scope: CoroutineScope) {

    private var bookId = 0
    private var articleId = 0
    private var readingKey = ""
    /**
     * Milliseconds already counted but not yet sent; time since activeStartMs is added only while
     * not paused.
     */
    private var accumulatedMs = 0L
    private var activeStartMs = 0L
    /**
     * Marked volatile because the reporting loop reads it from its coroutine while pause(),
     * resume() and stop() write it.
     */
    @Volatile
    private var isPaused = true
    private var lastReportMs = 0L
    private var job: Job? = null

    /**
     * Kept so onChapterChanged() can reuse the caller's progress source for the next chapter.
     */
    private var progressProvider: (() -> Int)? = null

    /**
     * 开始追踪阅读时长
     */
    fun start(bookId: Int, articleId: Int, getProgress: (() -> Int)? = null) {
        // 上报上一篇的剩余时长
        reportLeftover()

        this.bookId = bookId
        this.articleId = articleId
        // A fresh key is made on every start, so two visits to the same chapter are reported as
        // separate sessions.
        this.readingKey = generateReadingKey(bookId, articleId)
        this.progressProvider = getProgress
        this.accumulatedMs = 0L
        this.isPaused = false
        this.activeStartMs = System.currentTimeMillis()
        this.lastReportMs = System.currentTimeMillis()

        // The previous loop is cancelled so only one reporter runs per tracker.
        job?.cancel()
        job = scope.launch {
            // 启动后延迟1秒
            delay(1000)
            // 每秒检查一次，累计满 30 秒时上报
            while (true) {
                // Example: 12500 ms stored plus 18000 ms running gives 30 seconds, so doReport
                // sends and zeroes the count; while paused the check is skipped and nothing is
                // sent.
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
            // The running stretch is folded in before pausing so it is kept, and the guard stops a
            // second pause from adding it twice.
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
            // The stretch restarts at the current time, so the paused gap is never counted.
            activeStartMs = System.currentTimeMillis()
        }
    }

    /**
     * 章节切换
     */
    fun onChapterChanged(newBookId: Int, newArticleId: Int) {
        // Flushes the old chapter; the reportLeftover() inside start() then finds zero seconds and
        // sends nothing.
        reportLeftover()
        start(newBookId, newArticleId, progressProvider)
    }

    /**
     * 停止追踪
     */
    fun stop() {
        reportLeftover()
        // Pausing and cancelling after the flush keeps the loop from sending the same seconds
        // again.
        isPaused = true
        job?.cancel()
        job = null
    }

    /**
     * 保存待上报的数据到 SharedPreferences
     */
    fun savePending(context: Context) {
        // Nothing is saved before start() has set a chapter, or for less than one second.
        if (bookId == 0 || articleId == 0) return

        val totalSeconds = getActiveSeconds()
        if (totalSeconds < 1) return

        val progress = progressProvider?.invoke() ?: 0
        context.getSharedPreferences(PENDING_SESSION_PREF, Context.MODE_PRIVATE)
            .edit()
            .putInt("book_id", bookId)
            .putInt("article_id", articleId)
            .putString("reading_key", readingKey)
            .putInt("duration", totalSeconds)
            .putInt("progress", progress)
            .putLong("save_time", System.currentTimeMillis())
            .apply()

        // The counters reset after saving so the loop or a later flush does not also send the
        // saved seconds.
        accumulatedMs = 0L
        activeStartMs = System.currentTimeMillis()
    }

    /**
     * 上报当前剩余未上报时长
     */
    private fun reportLeftover() {
        if (bookId == 0 || articleId == 0) return
        if (!isPaused) {
            accumulatedMs += System.currentTimeMillis() - activeStartMs
        }
        // Only whole seconds are sent; for example 1999 ms gives 1, and the remaining 999 ms is
        // dropped by the reset below.
        val totalSeconds = (accumulatedMs / 1000).toInt()
        if (totalSeconds >= 1) {
            // The fields are copied before launching, since start() overwrites them right after
            // this returns.
            val bId = bookId
            val aId = articleId
            val key = readingKey
            val progress = progressProvider?.invoke() ?: 0
            scope.launch {
                doReportApi(bId, aId, key, totalSeconds, progress)
            }
        }
        accumulatedMs = 0L
        activeStartMs = System.currentTimeMillis()
    }

    private fun getActiveSeconds(): Int {
        val elapsed = if (isPaused) 0L else System.currentTimeMillis() - activeStartMs
        return ((accumulatedMs + elapsed) / 1000).toInt()
    }

    /**
     * Unlike reportLeftover(), this waits for the send inside the loop's coroutine and zeroes the
     * count only afterwards.
     */
    private suspend fun doReport() {
        if (!isPaused) {
            accumulatedMs += System.currentTimeMillis() - activeStartMs
            activeStartMs = System.currentTimeMillis()
        }
        val totalSeconds = (accumulatedMs / 1000).toInt()
        if (totalSeconds < 1) return

        val progress = progressProvider?.invoke() ?: 0
        doReportApi(bookId, articleId, readingKey, totalSeconds, progress)

        accumulatedMs = 0L
        lastReportMs = System.currentTimeMillis()
    }

    /**
     * Sends one session and is skipped when no user is logged in or the ids are unset. Duration is
     * clamped to 1–60 seconds and progress to 0–100 before posting on the IO dispatcher. Any
     * exception is swallowed, so a failed send is not retried.
     */
    internal suspend fun doReportApi(bookId: Int, articleId: Int, readingKey: String, duration: Int, readProgress: Int = 0) {
        if (!UserSession.isLoggedIn) return
        if (bookId == 0 || articleId == 0) return

        withContext(Dispatchers.IO) {
            try {
                com.example.hutaoappv1.config.AppConfig.let { config ->
                    val url = "http://203.0.113.10:54726/api/app/an/a/api/report_reading_session.php"
                    val params = mapOf(
                        "token" to UserSession.token,
                        "merchant_id" to config.MERCHANT_ID,
                        "site_id" to config.SITE_ID,
                        "book_id" to bookId,
                        "article_id" to articleId,
                        "reading_key" to readingKey,
                        "duration" to duration.coerceIn(1, 60),
                        "read_progress" to readProgress.coerceIn(0, 100),
                        "device_type" to 1
                    )

                    trackerPost(url, params)
                }
            } catch (_: Exception) {
                // 忽略上报失败
            }
        }
    }

    private fun generateReadingKey(bookId: Int, articleId: Int): String {
        // Combines the user id, book, article and current time so each start gives a different
        // key.
        val input = "${UserSession.userInfo.uid}_${bookId}_${articleId}_${System.currentTimeMillis()}"
        val md = MessageDigest.getInstance("MD5")
        // Hex-encodes the 16-byte MD5 digest into 32 lowercase characters.
        return md.digest(input.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val PENDING_SESSION_PREF = "pending_session_v3"

        /**
         * 从 SharedPreferences 读取并上报待上报的数据
         */
        fun reportPending(context: Context, scope: CoroutineScope) {
            val prefs = context.getSharedPreferences(PENDING_SESSION_PREF, Context.MODE_PRIVATE)
            val savedBookId = prefs.getInt("book_id", 0)
            val savedArticleId = prefs.getInt("article_id", 0)
            val savedReadingKey = prefs.getString("reading_key", "") ?: ""
            val savedDuration = prefs.getInt("duration", 0)
            val savedProgress = prefs.getInt("progress", 0)
            val saveTime = prefs.getLong("save_time", 0L)

            // Missing prefs read as zero, so an empty store returns here without sending.
            if (savedBookId == 0 || savedArticleId == 0 || savedDuration < 1) return

            // 超过 1 小时的丢弃
            if (System.currentTimeMillis() - saveTime > 3600000) {
                // A record saved more than 3600000 ms (one hour) ago is dropped rather than sent.
                prefs.edit().clear().apply()
                return
            }

            // The store is cleared before sending so a record is sent at most once, even if this
            // runs again.
            prefs.edit().clear().apply()

            scope.launch {
                // This throwaway tracker only hosts doReportApi and never calls start().
                val tracker = ReadingSessionTracker(scope)
                tracker.doReportApi(savedBookId, savedArticleId, savedReadingKey, savedDuration, savedProgress)
            }
        }
    }
}
