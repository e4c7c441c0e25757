/*
 * Draws one bookshelf search row in a lazy list. Given a scope and an index, it casts that entry
 * of the untyped list to SearchBookItem and shows it with a click action that does nothing,
 * followed by a thin divider indented 80 dp.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.example.hutaoappv1.ui.theme.HutaoAppColors

private class BookshelfSearchItemContent(
    private val items: List<*>,
    private val colors: HutaoAppColors
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a SearchBookItem, and an index outside the list also
        // throws.
        val book = items[index] as SearchBookItem
        SearchResultRow(
            item = book,
            onClick = remember { BookshelfSearchNoOpAction }
        )
        HorizontalDivider(
            modifier = Modifier.padding(start = 80.dp),
            thickness = 0.5.dp,
            color = colors.divider
        )
    }
}
