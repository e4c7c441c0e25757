/*
 * Draws the notice at an index as a NoticeRow whose click passes that item to onNavigateToNotice.
 */
package com.example.hutaoappv1.ui.screens.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessagesNoticeItemContent(
    private val items: List<NoticeItem>,
    private val onNavigateToNotice: (NoticeItem) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Each click lambda captures its own item.
        NoticeRow(item = item) { onNavigateToNotice(item) }
    }
}
