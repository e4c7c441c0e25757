/*
 * Draws the post at an index as a row whose click opens that post's detail.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.BbsUserPostsItemContent(
    items: List<BbsUserPostItem>,
    index: Int,
    onNavigateToPostDetail: (Long) -> Unit
) {
    val item = items[index]
    val onClick: () -> Unit = remember(item, onNavigateToPostDetail) {
        {
            // If the post id is zero or negative, the click does nothing.
            if (item.postId > 0) {
                onNavigateToPostDetail(item.postId)
            }
        }
    }
    BbsUserPostRow(item, onClick)
}
