/*
 * Callback that opens the reader for one history item.
 */
package com.example.hutaoappv1.ui.screens

// 打开该记录对应的阅读页面
internal class NavigateClick(private val onNavigateToReader: (Int, Int, String) -> Unit, private val item: ReadHistoryItem) : () -> Unit {
    /**
     * The argument order is bookId, articleId, bookTitle, matching the callback type.
     */
    override fun invoke() {
        // 导航到阅读页面
        onNavigateToReader(item.bookId, item.articleId, item.bookTitle)
    }
}
