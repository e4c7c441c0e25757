/*
 * Draws one row of a lazy chapter list: a number column and the cleaned chapter title, followed by
 * an indented divider. The invoke operator is called with the row's index and reads the chapter
 * from items. When that chapter is the one currently open, its row, number and title switch to
 * highlightColor, and the title uses a heavier weight. Tapping a row calls onSelectChapter only
 * for a different chapter with a positive book id from the view model, then always calls
 * onDismiss.
 */
package com.example.hutaoappv1.ui.reader_v2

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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChapterListItemContent(
    private val items: List<ArticleCache.ChapterItem>,
    private val currentArticleId: Int,
    private val chapters: List<ArticleCache.ChapterItem>,
    private val viewModel: ReaderViewModel,
    private val onSelectChapter: (bookId: Int, articleId: Int) -> Unit,
    private val onDismiss: () -> Unit,
    private val highlightColor: Color,
    private val dividerColor: Color,
    private val isDescending: MutableState<Boolean>,
    private val subTextColor: Color,
    private val textColor: Color,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ch = items[index]
        val isCurrent = ch.articleId == currentArticleId
        // 升序时显示正序号，降序时显示逆序号
        val actualIndex = if (isDescending.value) chapters.size - index else index + 1
        
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Missing book info gives 0, which the check below rejects, so only onDismiss
                    // runs.
                    val bookId = viewModel.bookInfo?.bookId ?: 0
                    if (ch.articleId != currentArticleId && bookId > 0) {
                        onSelectChapter(bookId, ch.articleId)
                    }
                    onDismiss()
                }
                .background(if (isCurrent) highlightColor.copy(alpha = 0.08f) else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fixed 36 dp width keeps titles aligned whatever the number's digit count.
            Text(
                text = "$actualIndex",
                fontSize = 12.sp,
                color = if (isCurrent) highlightColor else subTextColor,
                modifier = Modifier.width(36.dp)
            )
            Text(
                text = com.example.hutaoappv1.ui.reader_v3.cleanChapterTitle(ch.articleTitle),
                fontSize = 14.sp,
                fontWeight = if (isCurrent) FontWeight.Medium else FontWeight.Normal,
                color = if (isCurrent) highlightColor else textColor,
                modifier = Modifier.weight(1f)
            )
        }

        // The 52 dp start inset is the 16 dp row padding plus the 36 dp number column, so the
        // divider begins under the title.
        HorizontalDivider(
            modifier = Modifier.padding(start = 52.dp),
            thickness = 0.5.dp,
            color = dividerColor,
        )
    }
}
