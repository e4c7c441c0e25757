/*
 * Holds auto-read state as Compose state and turns frame timestamps into bounded time steps. start
 * and stop reset the flags, the frame clock and scan progress, while interruption, resume and scan
 * resets clear the frame clock so that the next frame only re-seeds it. Speed is clamped and
 * rounded before it is stored in memory and written to preferences.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.content.Context
import android.content.SharedPreferences

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.math.round

/**
 * Name of the private preferences file that holds the persisted speed.
 */
private const val AUTO_READ_PREF = "next_reader_v3.auto_read"

private const val AUTO_READ_SPEED_KEY = "next_reader_v3.auto_read.speed"

/**
 * Manages the auto-read toggle lifecycle: start/stop, settings panel state,
 * speed persistence, and per-frame delta time calculation.
 *
 * Speed range: 2..30 (default: 4, step: 0.1).
 */
class AutoReadController(context: Context) {

    private val prefs = context.applicationContext
        .getSharedPreferences(AUTO_READ_PREF, Context.MODE_PRIVATE)

    /** Whether auto-read is currently active. */
    var isActive by mutableStateOf(false)
        private set

    /** Whether the settings panel is expanded. */
    var isSettingsExpanded by mutableStateOf(false)
        private set

    /** Current auto-read speed. */
    var speed by mutableFloatStateOf(sanitizeSpeed(prefs.getFloat(AUTO_READ_SPEED_KEY, DEFAULT_SPEED)))
        private set

    /** The nanos timestamp of the last frame, used to calculate delta time. */
    var lastFrameTimestamp by mutableStateOf<Long?>(null)
        private set

    /**
     * When the user interrupts auto-read, no frame deltas are produced
     * until it is resumed.
     */
    var isUserInterrupted by mutableStateOf(false)
        private set

    /** Progress of the current scan, kept within 0..1. */
    var scanProgress by mutableFloatStateOf(0f)
        private set

    // ------------------------------------------------------------------
    // Lifecycle
    // ------------------------------------------------------------------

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
        // Settings can only open while auto-read is active, and start and stop both collapse them.
        if (!isActive) return
        isSettingsExpanded = !isSettingsExpanded
    }

    fun collapseSettings() {
        isSettingsExpanded = false
    }

    fun updateSpeed(value: Float) {
        val sanitized = sanitizeSpeed(value)
        speed = sanitized
        // apply writes in the background, and the in-memory speed is already updated, so observers
        // see the new value at once.
        prefs.edit().putFloat(AUTO_READ_SPEED_KEY, sanitized).apply()
    }

    fun markUserInterrupted() {
        if (!isActive) return
        isUserInterrupted = true
        // Clearing the clock means the first frame after resuming yields no delta instead of one
        // that spans the whole pause.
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

    fun consumeFrameDeltaSeconds(frameNanos: Long): Float? {
        // The timestamp is still recorded while paused, so the clock stays current even though no
        // time step is produced.
        if (!isActive || isUserInterrupted) {
            lastFrameTimestamp = frameNanos
            return null
        }

        val previous = lastFrameTimestamp
        lastFrameTimestamp = frameNanos
        // The first frame after any reset only seeds the clock.
        if (previous == null) {
            return null
        }

        // For example, frames 16_666_667 ns apart give about 0.0167 s, and a 200 ms stall gives
        // 0.2, which is capped at 0.08 so a hitch cannot make a large jump. A timestamp that goes
        // backwards gives 0.
        return ((frameNanos - previous).toFloat() / 1_000_000_000f)
            .coerceIn(0f, 0.08f)
    }

    companion object {
        const val DEFAULT_SPEED = 4.0f
        const val MIN_SPEED = 2.0f
        const val MAX_SPEED = 30.0f

        fun sanitizeSpeed(value: Float): Float {
            val clamped = value.coerceIn(MIN_SPEED, MAX_SPEED)
            // Clamps the value to the 2..30 range and then rounds it to one decimal, so 4.56
            // becomes 4.6, 35 becomes 30 and 1 becomes 2.
            return round(clamped * 10f) / 10f
        }
    }
}
