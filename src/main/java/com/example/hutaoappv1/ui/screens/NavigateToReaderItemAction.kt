/*
 * Zero-argument callback that passes the bound item's bookId, articleId and bookTitle, in that
 * order, to onNavigateToReader.
 */
package com.example.hutaoappv1.ui.screens

// Generated action to navigate to Reader
internal class NavigateToReaderItemAction(
    private val onNavigateToReader: (Int, Int, String) -> Unit,
    private val item: GroupBookItem
) : () -> Unit {
    override fun invoke() {
        onNavigateToReader(item.bookId, item.articleId, item.bookTitle)
    }
}
