/*
 * Times how long a font other than "system_default" stays selected in a chapter and reports it
 * through FontManager once it has stayed for 60 seconds. Only one timer job exists at a time, so
 * each entry, font change or leave cancels the running one. Each font is reported at most once per
 * chapter, until onChapterEnter clears the set. The timer runs in the caller's scope, so
 * cancelling that scope also drops any pending report.
 */
package com.example.hutaoappv1.ui.reader_v3

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 字体使用统计跟踪器
 * 分片/细分章：≥60 秒计入使用量，一章最多 1 次（60 秒后上报一次并标记）；退出立即取消；无字体不跟踪
 */
class FontUsageTracker(private val scope: CoroutineScope) {

    private var currentFontId: String? = null
    private var reportJob: Job? = null
    /**
     * Is cleared only by onChapterEnter.
     */
    private val reportedInChapter = mutableSetOf<String>()

    /** 进入分片：重置上报标记，若字体不为"无"则启动计时 */
    fun onChapterEnter(fontId: String) {
        reportedInChapter.clear()
        // Drops a partial minute from the previous chapter so it never counts toward the new one.
        reportJob?.cancel()
        currentFontId = null
        if (fontId != "system_default") {
            startTracking(fontId)
        }
    }

    /** 字体变更：重置计时 */
    fun onFontChanged(newFontId: String) {
        // Switching restarts the minute, e.g. 50 seconds on A, then a switch to B and back to A,
        // starts A from zero.
        reportJob?.cancel()
        if (newFontId == "system_default") {
            currentFontId = null
        } else {
            startTracking(newFontId)
        }
    }

    /** 退出当前章节：取消计时 */
    fun onLeave() {
        reportJob?.cancel()
        currentFontId = null
    }

    private fun startTracking(fontId: String) {
        currentFontId = fontId
        // A font already reported in this chapter gets no new timer, even after switching away and
        // back.
        if (fontId in reportedInChapter) return
        reportJob = scope.launch {
            delay(60_000) // 1 分钟
            FontManager.reportFontUsage(fontId)
            // Runs only if the delay finishes uncancelled, so a cancelled timer leaves the font
            // able to be reported later.
            reportedInChapter.add(fontId)
            com.example.hutaoappv1.security.SecurityManager.devLog("FontUsageTracker: reported $fontId")
        }
    }
}
