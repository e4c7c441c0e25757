/*
 * Suspends while the pager jumps to the given page with no animation.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.pager.PagerState

/**
 * 滚动 Pager 到指定页
 */
suspend fun scrollPagerTo(pagerState: PagerState, page: Int) {
    pagerState.scrollToPage(page)
}
