/*
 * A no-argument click action bound to one history item, which opens the reader with that item's
 * book id, article id and title.
 */
package com.example.hutaoappv1.ui.v2.profile

internal class ReadingHistoryNavigate(
    private val onNavigateToReader: (Int, Int, String) -> Unit,
    private val item: ReadHistoryV2Item
) : () -> Unit {
    fun navigateToReader() {
        onNavigateToReader(item.bookId, item.articleId, item.bookTitle)
    }

    override fun invoke() {
        navigateToReader()
    }
}
