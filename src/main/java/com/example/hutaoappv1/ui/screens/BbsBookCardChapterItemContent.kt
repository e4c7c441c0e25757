/*
 * Renders one row of the chapter list. It casts the indexed item to a ChapterInfo and marks the
 * row selected when its articleId equals the candidate's effectiveArticleId. It also gives the row
 * a click action that inserts that chapter and then dismisses, and draws a divider under every
 * row.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.hutaoappv1.data.model.ChapterInfo
import com.example.hutaoappv1.ui.theme.divider

class BbsBookCardChapterItemContent(
  private val `$items`: List<Any>,
  private val `$candidate`: BbsBookCardCandidate,
  private val `$onInsert`: (BbsBookCardInsertPayload) -> Unit,
  private val `$selectedBookCoverUrl`: String,
  private val `$onDismiss`: () -> Unit,
) {
  @Composable
  public operator fun invoke(
    `$this$items`: LazyItemScope,
    index: Int,
  ) {
    // The cast throws ClassCastException if the list holds anything other than ChapterInfo.
    val chapter: ChapterInfo = `$items`.get(index) as ChapterInfo
    // The click action is remembered and keyed on all five inputs, so a new action is built only
    // when one of them changes.
    BbsBookCardChapterRow(
      chapter = chapter,
      selected = chapter.articleId == `$candidate`.effectiveArticleId,
      onClick = remember(`$onInsert`, `$candidate`, chapter, `$selectedBookCoverUrl`, `$onDismiss`) {
        BbsBookCardInsertAction(`$onInsert`, `$candidate`, chapter, `$selectedBookCoverUrl`,
            `$onDismiss`)
      }
    )
    HorizontalDivider(color = divider)
  }
}
