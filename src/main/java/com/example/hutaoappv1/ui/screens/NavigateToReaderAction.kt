/*
 * Zero-argument callback that opens the reader with the bound item's bookId, articleId and
 * bookTitle, in that order.
 */
package com.example.hutaoappv1.ui.screens

// Generated action to navigate to Reader
private class NavigateToReaderAction(
    private val onNavigateToReader: (Int, Int, String) -> Unit,
    private val item: GroupBookItem
) : () -> Unit {
    override fun invoke() {
        onNavigateToReader(item.bookId, item.articleId, item.bookTitle)
    }
}
