/*
 * Lazy-list item content that draws the notice at the given index through NoticeRow; the index
 * must be within items.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class NoticeItemContent(
    private val items: List<NoticeItem>
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
            NoticeRow(item)
    }
}
