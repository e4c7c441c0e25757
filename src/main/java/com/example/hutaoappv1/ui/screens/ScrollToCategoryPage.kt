/*
 * Jumps the category pager straight to the given page without animation.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.pager.PagerState

// 滚动到分类页面的挂起函数
private suspend fun scrollToCategoryPage(
    categoryPagerState: PagerState, 
    page: Int
) {
    categoryPagerState.scrollToPage(page)
}
