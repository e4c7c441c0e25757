/*
 * Receives the list's first visible index, its pixel offset and a progress percentage. Position is
 * always stored on the view model, while progress is passed on at a throttled rate. The two Ref
 * holders keep the last sent value and time across emissions.
 */
package com.example.hutaoappv1.ui.reader_v3

import android.os.SystemClock

import kotlin.jvm.internal.Ref
import kotlin.math.abs

import kotlinx.coroutines.flow.FlowCollector

class ScrollProgressCollector(
        private val viewModel: ReaderViewModel,
        private val autoReadController: AutoReadController,
        private val lastProgressValue: Ref.FloatRef,
        private val lastProgressUpdateMs: Ref.LongRef
) : FlowCollector<Triple<Int, Int, Float>> {
    override suspend fun emit(value: Triple<Int, Int, Float>) {
        val (firstIndex, firstOffset, progress) = value
        viewModel.lastScrollIndex = firstIndex
        viewModel.lastScrollPixelOffset = firstOffset
        // While a seek percentage is pending, no progress is sent, though the position above is
        // still stored.
        if (viewModel.pendingScrollSeekPercent != null) return
        val nowMs = SystemClock.elapsedRealtime()
        // Example under auto-read: 100 ms after the last update, 40.0 to 40.1 is held back, but
        // 40.0 to 40.2 passes on size.
        val minInterval = if (autoReadController.isActive) 250L else 80L
        val valueDelta = abs(progress - lastProgressValue.element)
        // Throttle updates, but always pass large jumps and the end of the text
        if (nowMs - lastProgressUpdateMs.element >= minInterval ||
                        valueDelta >= 0.15f ||
                        progress >= 99.9f
        ) {
            // These change only when progress is sent, so later deltas and intervals are measured
            // from the last sent update.
            lastProgressUpdateMs.element = nowMs
            lastProgressValue.element = progress
            viewModel.updateScrollProgress(progress)
        }
    }
}
