/*
 * Binds a history list, a navigation callback and a palette once. The lazy list can then call the
 * instance with each index to draw that entry.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Content of one reading history entry in the lazy list: the row followed by an inset divider.
internal class ReadingHistoryV2ItemContent(
    private val items: List<ReadHistoryV2Item>,
    private val onNavigateToReader: (bookId: Int, articleId: Int, bookType: Int?) -> Unit,
    private val colors: ProfileV2Colors,
) {

    /**
     * The scope argument is unused. The index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Rebuilt only when the callback or the item changes. The book type is always passed as
        // null.
        val onClick = remember(onNavigateToReader, item) {
            { onNavigateToReader(item.bookId, item.articleId, null) }
        }
        ReadingHistoryV2Row(
            item = item,
            onClick = onClick,
        )
        // Inset 80.dp from the start and 16.dp from the end, 0.6.dp thick.
        HorizontalDivider(
            modifier = Modifier.padding(start = 80.dp, end = 16.dp),
            thickness = 0.6.dp,
            color = colors.divider,
        )
    }
}
