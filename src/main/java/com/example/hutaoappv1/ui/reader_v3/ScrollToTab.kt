/*
 * Animates the settings pager to the tab's page, so enum order must equal page order.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.pager.PagerState

suspend fun scrollToTab(pagerState: PagerState, tab: SettingsTab) {
    pagerState.animateScrollToPage(tab.ordinal)
}
