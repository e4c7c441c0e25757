package com.example.hutaoappv1.ui.screens

/**
 * Arguments arrive as book id, chapter id and title, in that order.
 */
internal class ReplyNavigationHandler(private val onNavigateToReader: (Long, Long, String) -> Unit, private val onNavigateToBookDetail: (Long) -> Unit) : Function3<Long, Long, String, Unit> {
    override fun invoke(p1: Long, p2: Long, p3: String) {
        val chapterId = p2
        val title = p3
        val bookId = p1
        // A positive chapter id opens the reader, otherwise the book detail page
        if (chapterId > 0L) {
            onNavigateToReader(bookId, chapterId, title)
        } else {
            onNavigateToBookDetail(bookId)
        }
    }
}
