/*
 * Animates the pager to a tab, so enum order must match page order.
 */
package com.example.hutaoappv1.ui.reader_v2

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToSettingsTab(pagerState: PagerState, tab: SettingsTab) {
    pagerState.animateScrollToPage(tab.ordinal)
}
