/*
 * Click handler for a collected post that opens its detail page only when postId is positive.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsMyCollectsPostClick(
    private val item: MinePostItem,
    private val onNavigateToPostDetail: (Long) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (item.postId > 0L) {
            onNavigateToPostDetail(item.postId)
        }
    }
}
