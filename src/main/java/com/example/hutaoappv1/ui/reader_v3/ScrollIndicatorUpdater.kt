/*
 * Publishes whether the scroll indicator should show to the shared layout diagnostics. It shows
 * only while the list is scrolling and the debug hide flag is off.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.lazy.LazyListState

import com.example.hutaoappv1.data.model.ReaderConfig

class ScrollIndicatorUpdater(private val config: ReaderConfig, private val scrollState: LazyListState) {
    fun update() {
        val indicatorVisible = !config.debugHideScrollIndicator && scrollState.isScrollInProgress
        ReaderLayoutDiagnostics.scrollIndicatorVisible = indicatorVisible
    }
}
