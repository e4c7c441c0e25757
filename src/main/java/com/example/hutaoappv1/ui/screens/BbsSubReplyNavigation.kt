package com.example.hutaoappv1.ui.screens

/**
 * Create navigation callback for reply links.
 *
 * If linked to a chapter, call onNavigateToReader.
 * If linked to a book without a chapter, call onNavigateToBookDetail.
 */
internal fun bbsSubReplyNavigation(
    onNavigateToReader: (bookId: Long, chapterId: Long, title: String) -> Unit,
    onNavigateToBookDetail: (bookId: Long) -> Unit
) = { bookId: Long, chapterId: Long, title: String ->
    if (chapterId > 0) onNavigateToReader(bookId, chapterId, title)
    else onNavigateToBookDetail(bookId)
}
