/*
 * Handles scroll samples of index, pixel offset and progress. The position is always stored on the
 * view model. Progress updates are throttled using the last value and time held in refs owned by
 * the caller.
 */
package com.example.hutaoappv1.ui.reader_v2

import android.os.SystemClock

import kotlin.Triple
import kotlin.jvm.internal.Ref
import kotlin.math.abs

import kotlinx.coroutines.flow.FlowCollector

class ScrollProgressCollector<T>(
    private val viewModel: ReaderViewModel,
    private val autoReadController: AutoReadController,
    private val lastProgressValue: Ref.FloatRef,
    private val lastProgressUpdateMs: Ref.LongRef
) : FlowCollector<Triple<Int, Int, Float>> {

    override suspend fun emit(value: Triple<Int, Int, Float>) {
        val (index, offset, progress) = value
        viewModel.lastScrollIndex = index
        viewModel.lastScrollPixelOffset = offset
        // While a seek is pending, progress updates are skipped, though the position is still
        // recorded.
        if (viewModel.pendingScrollSeekPercent != null) return
        val now = SystemClock.elapsedRealtime()
        // Throttle progress updates unless the value jumped noticeably or reached the end
        val minIntervalMs = if (autoReadController.isActive) 250L else 80L
        val changedEnough = abs(progress - lastProgressValue.element) >= 0.15f
        // For example, with auto-read off, a sample arriving 50 ms after the last one is dropped
        // if it moved less than 0.15 and is below 99.9.
        if (now - lastProgressUpdateMs.element < minIntervalMs && !changedEnough && progress < 99.9f) return
        lastProgressUpdateMs.element = now
        lastProgressValue.element = progress
        viewModel.updateScrollProgress(progress)
    }
}
