/*
 * Draws one row of a lazy chapter list: a fixed-width number column, the cleaned chapter title,
 * and an inset divider beneath. The invoke operator runs once per index inside a LazyItemScope,
 * reading the chapter from items and the sort direction from isDescending on each composition. The
 * row whose articleId matches currentArticleId is tinted and drawn in highlightColor. A tap
 * reports the book and article ids through onSelectChapter only for a different chapter, then
 * always calls onDismiss.
 */
package com.example.hutaoappv1.ui.reader_v3

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class ChapterListItemContent(
    private val items: List<ArticleCache.ChapterItem>,
    private val currentArticleId: Int,
    private val chapters: List<ArticleCache.ChapterItem>,
    private val viewModel: ReaderViewModel,
    private val onSelectChapter: (Int, Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val highlightColor: androidx.compose.ui.graphics.Color,
    private val dividerColor: androidx.compose.ui.graphics.Color,
    private val isDescending: MutableState<Boolean>,
    private val subTextColor: androidx.compose.ui.graphics.Color,
    private val textColor: androidx.compose.ui.graphics.Color
) {

    /**
     * The index must be valid for items, since items[index] is read without a bounds check.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        with(scope) {
            val chapter = items[index]
            val isCurrent = chapter.articleId == currentArticleId
            // The number counts down from chapters.size when descending and up from 1 otherwise;
            // with 10 chapters, index 0 shows 10 descending and 1 ascending.
            val displayIndex = if (isDescending.value) chapters.size - index else index + 1

            val rowModifier = Modifier.fillMaxWidth()
                .clickable {
                    // A missing bookInfo becomes 0, which the check below treats as no book, so
                    // nothing is selected.
                    val bookId = viewModel.bookInfo?.bookId ?: 0
                    if (chapter.articleId != currentArticleId && bookId > 0) {
                        onSelectChapter(bookId, chapter.articleId)
                    }
                    // Runs even when no selection was made, so tapping the current chapter just
                    // closes the list.
                    onDismiss()
                }
                .background(
                    if (isCurrent) highlightColor.copy(alpha = 0.08f)
                    else androidx.compose.ui.graphics.Color.Transparent
                )
                .padding(
                    horizontal = 16.dp,
                    vertical = 13.dp
                )

            Row(
                modifier = rowModifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = displayIndex.toString(),
                    modifier = Modifier.width(36.dp),
                    color = if (isCurrent) highlightColor else subTextColor,
                    fontSize = 12.sp
                )
                Text(
                    text = cleanChapterTitle(chapter.articleTitle),
                    modifier = Modifier.weight(1f),
                    color = if (isCurrent) highlightColor else textColor,
                    fontSize = 14.sp,
                    fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal
                )
            }

            // The 52dp start inset is the 16dp row padding plus the 36dp number column, so the
            // divider lines up with the title text.
            HorizontalDivider(
                modifier = Modifier.padding(start = 52.dp),
                thickness = 0.5.dp,
                color = dividerColor
            )
        }
    }
}
