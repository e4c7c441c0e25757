/*
 * Routes a book link: it opens the reader when a chapter is given, otherwise the book detail page.
 */
package com.example.hutaoappv1.ui.screens

private class NavigateToReaderOrBookAction(
    private val onNavigateToReader: (Long, Long, String) -> Unit,
    private val onNavigateToBookDetail: (Long) -> Unit,
) : (Long, Long, String) -> Unit {
    override fun invoke(bookId: Long, chapterId: Long, title: String) {
        // Zero or negative means no chapter.
        if (chapterId > 0) {
            onNavigateToReader(bookId, chapterId, title)
        } else {
            onNavigateToBookDetail(bookId)
        }
    }
}
