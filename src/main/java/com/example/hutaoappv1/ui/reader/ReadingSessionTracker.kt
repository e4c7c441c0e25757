/*
 * Measures foreground reading time for one chapter at a time and sends it to a reading-session
 * endpoint. start flushes any leftover time, resets the counters and launches a loop on the given
 * scope that checks once a second and reports when 30 active seconds have built up. pause and
 * resume move elapsed time into accumulatedMs, while activeStartMs marks the interval still open.
 * stop flushes and cancels the loop. savePending stores unsent seconds in SharedPreferences, and
 * the companion reportPending later sends and clears them.
 */
package com.example.hutaoappv1.ui.reader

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
 * 每进入一个章节：start(bookId, articleId)
 * 切换章节：onChapterChanged(newBookId, newArticleId)
 * 页面销毁：stop()
 *
 * 前台累计满 30 秒自动上报一次
 * App 被杀前：savePending() 写入 SharedPreferences，下次由 reportPending() 补报
 */
class ReadingSessionTracker(private val scope: CoroutineScope) {

    /**
     * A bookId or articleId of 0 means no chapter has started, and reportLeftover and savePending
     * then send nothing.
     */
    private var bookId: Int = 0
    private var articleId: Int = 0
    /**
     * The key is regenerated on every start, so each visit to a chapter gets its own key.
     */
    private var readingKey: String = ""
    private var progressProvider: (() -> Int)? = null

    // 前台累积计时（毫秒）
    private var activeStartMs: Long = 0
    /**
     * Holds only closed intervals; while running, active time is accumulatedMs plus now minus
     * activeStartMs.
     */
    private var accumulatedMs: Long = 0
    /**
     * Volatile so the polling coroutine sees changes made by pause, resume and stop.
     */
    @Volatile private var isPaused: Boolean = true
    private var job: Job? = null
    private var lastReportMs: Long = 0

    /**
     * 进入章节：加载时立即调用
     * @param getProgress 返回当前阅读进度(0-100)的回调
     */
    fun start(bookId: Int, articleId: Int, getProgress: (() -> Int)? = null) {
        // 1. 入口先补报上次残留
        reportLeftover()
        // 2. 切换到新章节
        this.bookId = bookId
        this.articleId = articleId
        this.readingKey = generateReadingKey(bookId, articleId)
        this.progressProvider = getProgress
        this.accumulatedMs = 0
        this.isPaused = false
        activeStartMs = System.currentTimeMillis()
        // 记录上报时间
        lastReportMs = System.currentTimeMillis()
        // Cancelling the previous job keeps one polling loop per tracker; otherwise each start
        // would add another.
        job?.cancel()
        job = scope.launch {
            delay(1000) // 启动后 1 秒再检查
            while (true) {
                // After 30 unpaused seconds getActiveSeconds returns 30, and doReport sends the
                // time and resets the counters, so the next report comes about 30 seconds later.
                if (!isPaused && getActiveSeconds() >= 30) {
                    doReport()
                }
                delay(1000) // 每秒检查一次
            }
        }
    }

    /** 暂停计时 */
    fun pause() {
        if (isPaused) return
        // The early return above keeps the same open interval from being added twice.
        accumulatedMs += System.currentTimeMillis() - activeStartMs
        isPaused = true
    }

    /** 恢复计时 */
    fun resume() {
        if (!isPaused) return
        isPaused = false
        // Only the open interval restarts, so time spent paused is never counted.
        activeStartMs = System.currentTimeMillis()
    }

    /**
     * 切换章节：上一章节补报 → 立即开始新章
     */
    fun onChapterChanged(newBookId: Int, newArticleId: Int) {
        reportLeftover()
        // Reuses the current progress callback for the new chapter; the flush inside start finds
        // the counters just reset, so it sends nothing for gaps under one second.
        start(newBookId, newArticleId, progressProvider)
    }

    /**
     * 页面销毁：最终补报剩余时长并停止定时任务
     */
    fun stop() {
        reportLeftover()
        isPaused = true
        job?.cancel()
        job = null
    }

    /**
     * App 被系统杀死前：写入 SharedPreferences，等待下次补报
     */
    fun savePending(ctx: Context) {
        if (bookId == 0 || articleId == 0) return
        val seconds = getActiveSeconds()
        // Less than one second of reading is not saved.
        if (seconds < 1) return
        val progress = progressProvider?.invoke() ?: 0
        ctx.getSharedPreferences("pending_session", Context.MODE_PRIVATE).edit()
            .putInt("book_id", bookId)
            .putInt("article_id", articleId)
            .putString("reading_key", readingKey)
            .putInt("duration", seconds)
            .putInt("progress", progress)
            .putLong("save_time", System.currentTimeMillis())
            .apply()
        // 保存后清零，避免后续 stop() 重复累计
        accumulatedMs = 0
        // Resetting here keeps a later stop or reportLeftover from sending the same seconds again.
        activeStartMs = System.currentTimeMillis()
    }

    // =====================================================================
    // 静态方法：补报上次残留
    // =====================================================================

    companion object {
        /** 补报上次保存的残留时长 */
        fun reportPending(ctx: Context, scope: CoroutineScope) {
            val prefs = ctx.getSharedPreferences("pending_session", Context.MODE_PRIVATE)
            val bid = prefs.getInt("book_id", 0)
            val aid = prefs.getInt("article_id", 0)
            val rk = prefs.getString("reading_key", "") ?: ""
            val dur = prefs.getInt("duration", 0)
            val prog = prefs.getInt("progress", 0)
            val saveTime = prefs.getLong("save_time", 0L)
            // Missing keys read as 0, so an empty preference file returns here without any
            // request.
            if (bid == 0 || aid == 0 || dur < 1) return
            // 超过 1 小时视为过期
            if (System.currentTimeMillis() - saveTime > 3_600_000L) {
                // Entries saved more than 3,600,000 ms (one hour) ago are discarded and not sent.
                prefs.edit().clear().apply()
                return
            }
            // The entry is cleared before the send, so a failed send is not retried.
            prefs.edit().clear().apply()
            scope.launch {
                // A temporary instance is made only to reach doReportApi, which uses just its
                // parameters and the session and config objects.
                ReadingSessionTracker(scope).doReportApi(bid, aid, rk, dur, prog)
            }
        }
    }

    // =====================================================================
    // 内部方法
    // =====================================================================

    /** 补报上次残留时长（入口处、章节切换前、stop 时调用） */
    private fun reportLeftover() {
        if (bookId == 0 || articleId == 0) return
        if (!isPaused) accumulatedMs += System.currentTimeMillis() - activeStartMs
        // Integer division drops the remainder: 2,999 ms becomes 2 seconds, and the 999 ms is lost
        // by the reset below.
        val seconds = (accumulatedMs / 1000).toInt()
        if (seconds >= 1) {
            // The values are copied first because start overwrites these fields right after, and
            // the coroutine must report the old chapter.
            val bid = bookId; val aid = articleId; val rk = readingKey
            val prog = progressProvider?.invoke() ?: 0
            scope.launch { doReportApi(bid, aid, rk, seconds, prog) }
        }
        // 清零，避免重复上报
        accumulatedMs = 0; activeStartMs = System.currentTimeMillis()
    }

    /**
     * The open interval counts only while running; for example, 12,000 ms banked plus 5,500 ms
     * running gives 17 seconds.
     */
    private fun getActiveSeconds(): Int {
        val active = if (!isPaused) System.currentTimeMillis() - activeStartMs else 0
        return ((accumulatedMs + active) / 1000).toInt()
    }

    /** 定时上报（30 秒周期） */
    private suspend fun doReport() {
        // Moves the open interval into accumulatedMs and restarts it, so time after this point
        // starts a new window.
        if (!isPaused) {
            accumulatedMs += System.currentTimeMillis() - activeStartMs
            activeStartMs = System.currentTimeMillis()
        }
        val seconds = (accumulatedMs / 1000).toInt()
        if (seconds < 1) return
        val progress = progressProvider?.invoke() ?: 0
        doReportApi(bookId, articleId, readingKey, seconds, progress)
        accumulatedMs = 0
        lastReportMs = System.currentTimeMillis()
    }

    /**
     * 调用 report_reading_session.php API
     * 单次上报时长限制在 1-60 秒，进度限制在 0-100
     */
    internal suspend fun doReportApi(
        bookId: Int, articleId: Int, readingKey: String, duration: Int, readProgress: Int = 0
    ) {
        // Nothing is sent while logged out or without a chapter.
        if (!UserSession.isLoggedIn || bookId == 0 || articleId == 0) return
        withContext(Dispatchers.IO) {
            try {
                // Duration is clamped to 1–60 and progress to 0–100, so a 75-second leftover is
                // sent as 60; any exception, including network errors, is swallowed.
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
            } catch (_: Exception) {
                // 上报失败时忽略
            }
        }
    }

    private fun generateReadingKey(bookId: Int, articleId: Int): String {
        // Adding the current time to the user, book and article ids makes keys differ between
        // visits; the MD5 digest is hex-encoded into 32 lowercase characters.
        val raw = "${UserSession.userInfo.uid}_${bookId}_${articleId}_${System.currentTimeMillis()}"
        return MessageDigest.getInstance("MD5").digest(raw.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
