/*
 * Navigates to detail only for posts with status 1 and a positive postId; any other post is
 * ignored.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsMyPostsOpenAction(
    private val item: MinePostItem,
    private val onNavigateToPostDetail: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (item.status == 1 && item.postId > 0L) {
            onNavigateToPostDetail(item.postId)
        }
    }
}
