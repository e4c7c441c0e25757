/*
 * Renders one row of a lazy post list by index. It looks up the post, builds a remembered action
 * that opens its detail, and hands both to BookPostCard.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class BookPostItemContent(
    private val items: List<BookBbsPostItem>,
    private val onNavigateToPostDetail: (Long) -> Unit,
    private val onOpenUserProfile: ((Long) -> Unit)?
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on the item and the callback, so the action is rebuilt only when either changes.
        val onClick = remember(item, onNavigateToPostDetail) {
            OpenPostDetailAction(item, onNavigateToPostDetail)
        }
        BookPostCard(
            item = item,
            onClick = onClick,
            onOpenUserProfile = onOpenUserProfile
        )
    }
}
