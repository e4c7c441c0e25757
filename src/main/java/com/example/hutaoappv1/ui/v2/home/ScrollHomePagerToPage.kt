/*
 * Animates the home pager to the given page index and suspends until the scroll animation ends.
 */
package com.example.hutaoappv1.ui.v2.home

import androidx.compose.foundation.pager.PagerState

suspend fun scrollHomePagerToPage(
    pagerState: PagerState,
    index: Int
) {
    pagerState.animateScrollToPage(index)
}
