/*
 * Sends FontManager a usage report for a font the reader keeps selected, using one cancellable
 * delayed job at a time. onChapterEnter empties the per-chapter set and cancels any pending
 * report, onFontChanged cancels and restarts the wait for the new font, and onLeave cancels
 * without reporting. The id "system_default" is never tracked and clears the current font.
 */
package com.example.hutaoappv1.ui.reader

import com.example.hutaoappv1.security.SecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FontUsageTracker(private val scope: CoroutineScope) {
    private var currentFontId: String? = null
    private val reportedInChapter = mutableSetOf<String>()
    private var reportJob: Job? = null

    fun onChapterEnter(fontId: String) {
        reportedInChapter.clear()
        reportJob?.cancel()
        currentFontId = null
        if (fontId != "system_default") { startTracking(fontId) }
    }

    fun onFontChanged(newFontId: String) {
        reportJob?.cancel()
        if (newFontId == "system_default") { currentFontId = null; return }
        startTracking(newFontId)
    }

    private fun startTracking(fontId: String) {
        currentFontId = fontId
        // A font already reported in this chapter becomes current but gets no new job.
        if (fontId in reportedInChapter) return
        // Usage is reported once per chapter, after the font has stayed active for a minute
        reportJob = scope.launch {
            delay(60_000L)
            FontManager.reportFontUsage(fontId)
            // The font is marked only after the report call returns, so a job cancelled during the
            // delay leaves it eligible for a new full minute.
            reportedInChapter.add(fontId)
            SecurityManager.devLog("FontUsageTracker: reported $fontId")
        }
    }

    fun onLeave() { reportJob?.cancel(); currentFontId = null }
}
