/*
 * Reports a reader font's usage through FontManager after it has stayed in use for a while.
 * Callers signal chapter entry, font switches and leaving. Each of these cancels the pending
 * report, so only the latest font's timer runs. The "system_default" font is never tracked.
 */
package com.example.hutaoappv1.ui.reader_v2

import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FontUsageTracker(private val scope: CoroutineScope) {
    private var currentFontId: String? = null
    private var reportJob: Job? = null
    private val reportedInChapter = mutableSetOf<String>()

    fun onChapterEnter(fontId: String) {
        reportedInChapter.clear()
        reportJob?.cancel()
        currentFontId = null
        if (fontId == "system_default") return
        startTracking(fontId)
    }

    fun onFontChanged(newFontId: String) {
        reportJob?.cancel()
        if (newFontId == "system_default") {
            currentFontId = null
            return
        }
        startTracking(newFontId)
    }

    fun onLeave() {
        reportJob?.cancel()
        currentFontId = null
    }

    private fun startTracking(fontId: String) {
        currentFontId = fontId
        // A font already reported in this chapter is only recorded as current, and switching back
        // to it starts no new timer.
        if (fontId in reportedInChapter) return
        // Usage is reported once per chapter, after the font stayed in use for a minute.
        reportJob = scope.launch {
            delay(60_000)
            FontManager.reportFontUsage(fontId)
            // The font is added only after the report call returns, so a cancelled job leaves it
            // unreported and free to be timed again.
            reportedInChapter.add(fontId)
            SecurityManager.devLog("FontUsageTracker: reported $fontId")
        }
    }
}
