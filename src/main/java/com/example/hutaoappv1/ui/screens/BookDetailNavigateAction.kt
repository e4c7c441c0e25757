/*
 * Builds a remembered click handler that opens the reader for one chapter, narrowing the book and
 * article ids to Int.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.example.hutaoappv1.data.model.BookDetail
import com.example.hutaoappv1.data.model.ChapterInfo

@Composable
internal fun rememberBookDetailNavigateAction(
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
    detail: BookDetail,
    chapter: ChapterInfo
): () -> Unit {
    // The lambda is rebuilt only when the callback, detail or chapter changes.
    return remember(onNavigateToReader, detail, chapter) {
        { onNavigateToReader(detail.bookId.toInt(), chapter.articleId.toInt(), detail.bookTitle) }
    }
}
