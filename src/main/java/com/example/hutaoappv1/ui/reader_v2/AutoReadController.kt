/*
 * Holds Compose-observable state for an auto-read mode: whether it is running, whether user
 * interaction has paused it, its speed, and a scan progress kept within 0 to 1. Only speed is
 * persisted, in shared preferences, and it is sanitized on load and on each update.
 * consumeFrameDeltaSeconds turns frame timestamps in nanoseconds into capped elapsed seconds.
 * start, stop and the interruption and reset calls clear the stored timestamp, so the next frame
 * yields null rather than a jump across the gap.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.round
import kotlin.ranges.coerceIn

class AutoReadController(context: Context) {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(AUTO_READ_PREF, Context.MODE_PRIVATE)

    var isActive by mutableStateOf(false)
        private set
    var isSettingsExpanded by mutableStateOf(false)
        private set
    /**
     * An out-of-range or unrounded stored value is also coerced into 2 to 30 at one decimal.
     */
    var speed by mutableFloatStateOf(sanitizeSpeed(prefs.getFloat(AUTO_READ_SPEED_KEY, DEFAULT_SPEED)))
        private set
    var lastFrameTimestamp by mutableStateOf<Long?>(null)
        private set
    var isUserInterrupted by mutableStateOf(false)
        private set
    var scanProgress by mutableFloatStateOf(0f)
        private set

    fun start() {
        isActive = true
        isSettingsExpanded = false
        isUserInterrupted = false
        lastFrameTimestamp = null
        scanProgress = 0f
    }

    fun stop() {
        isActive = false
        isSettingsExpanded = false
        isUserInterrupted = false
        lastFrameTimestamp = null
        scanProgress = 0f
    }

    fun toggleSettings() {
        if (!isActive) return
        isSettingsExpanded = !isSettingsExpanded
    }

    fun collapseSettings() {
        isSettingsExpanded = false
    }

    fun updateSpeed(value: Float) {
        val sanitized = sanitizeSpeed(value)
        speed = sanitized
        prefs.edit().putFloat(AUTO_READ_SPEED_KEY, sanitized).apply()
    }

    /**
     * Ignored while inactive, so a stopped controller cannot be marked interrupted.
     */
    fun markUserInterrupted() {
        if (!isActive) return
        isUserInterrupted = true
        lastFrameTimestamp = null
    }

    fun resumeAfterUserInterruption() {
        if (!isActive) return
        isUserInterrupted = false
        lastFrameTimestamp = null
    }

    fun resetFrameClock() {
        lastFrameTimestamp = null
    }

    fun updateScanProgress(value: Float) {
        scanProgress = value.coerceIn(0f, 1f)
    }

    fun resetScanProgress() {
        scanProgress = 0f
        lastFrameTimestamp = null
    }

    // Seconds since the previous frame, capped at 0.08; null on the first frame or while paused.
    fun consumeFrameDeltaSeconds(frameNanos: Long): Float? {
        // The timestamp is still recorded, but returning null means no progress builds up while
        // inactive or interrupted.
        if (!isActive || isUserInterrupted) {
            lastFrameTimestamp = frameNanos
            return null
        }
        val previous = lastFrameTimestamp
        lastFrameTimestamp = frameNanos
        if (previous == null) return null
        // Example: frames 16,000,000 ns apart give 0.016 s; a 200 ms gap is capped to 0.08 s, and
        // a timestamp earlier than the previous one gives 0.
        return ((frameNanos - previous) / 1_000_000_000f).coerceIn(0f, 0.08f)
    }

    companion object {
        const val MIN_SPEED = 2f
        const val MAX_SPEED = 30f
        const val DEFAULT_SPEED = 4f

        // Clamps to the allowed range and rounds to one decimal place.
        fun sanitizeSpeed(value: Float): Float {
            val clamped = value.coerceIn(MIN_SPEED, MAX_SPEED)
            // Example: 7.46 scales to 74.6, rounds to 75 and returns 7.5; an input of 1 is first
            // clamped to 2.
            return round(clamped * 10f) / 10f
        }
    }
}
