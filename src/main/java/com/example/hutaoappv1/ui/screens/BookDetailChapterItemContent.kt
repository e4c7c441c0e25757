/*
 * Adds one lazy-list row per chapter to a LazyListScope; each row opens the reader when tapped,
 * and inset dividers separate the rows.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.hutaoappv1.data.model.BookDetail
import com.example.hutaoappv1.data.model.ChapterInfo
import com.example.hutaoappv1.ui.theme.HutaoAppColors

internal fun LazyListScope.bookDetailChapterItems(
    items: List<ChapterInfo>,
    key: (index: Int, chapter: ChapterInfo) -> Any,
    onNavigateToReader: (bookId: Int, articleId: Int, bookTitle: String) -> Unit,
    detail: BookDetail,
    filteredChapters: List<ChapterInfo>,
    colors: HutaoAppColors
) {
    // The caller's key gives each row a stable identity, so Compose keeps row state when the list
    // changes.
    itemsIndexed(items, key = key) { index, chapter ->
        val onClick = rememberBookDetailNavigateAction(onNavigateToReader, detail, chapter)
        ChapterItem(chapter, onClick)
        // No divider after the last chapter
        if (index < filteredChapters.lastIndex) {
            HorizontalDivider(
                modifier = Modifier.padding(horizontal = 20.dp),
                color = colors.divider
            )
        }
    }
}
