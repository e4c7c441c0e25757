/*
 * Renders one history row from items[index] and wires its click to post-detail navigation.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class BbsHistoryItemContent(
    private val items: List<BbsHistoryItem>,
    private val onNavigateToPostDetail: (Long) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        BbsHistoryCard(
            item = item,
            onClick = {
                if (item.postId > 0L) {
                    // Only a positive postId navigates, so a click on a row with id zero or less
                    // does nothing.
                    onNavigateToPostDetail(item.postId)
                }
            }
        )
    }
}
