/*
 * Shows the scroll indicator only while the list is actively scrolling and the debug hide option
 * is off.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.lazy.LazyListState

import com.example.hutaoappv1.data.model.ReaderConfig

fun scrollIndicatorUpdate(config: ReaderConfig, scrollState: LazyListState) {
    ReaderLayoutDiagnostics.scrollIndicatorVisible =
        !config.debugHideScrollIndicator && scrollState.isScrollInProgress
}
