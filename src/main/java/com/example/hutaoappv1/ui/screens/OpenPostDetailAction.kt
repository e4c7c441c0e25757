/*
 * Click action that opens the post's detail only when postId is positive; for zero or negative ids
 * it does nothing.
 */
package com.example.hutaoappv1.ui.screens

internal class OpenPostDetailAction(
    private val item: BookBbsPostItem,
    private val onNavigateToPostDetail: (Long) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (item.postId > 0) {
            onNavigateToPostDetail.invoke(item.postId)
        }
    }
}
