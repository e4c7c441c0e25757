/*
 * Click handler for a post. Posts with invalid ids are ignored, signed-in users go to the post
 * detail, and anyone else goes to login.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.data.model.UserSession

internal class BookCircleOpenPostAction(
    private val item: BbsPostItem,
    private val onNavigateToPostDetail: (postId: Long) -> Unit,
    private val onNavigateToLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (item.postId <= 0L) return
        // Going to the detail needs both the logged-in flag and a non-blank token.
        if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) {
            onNavigateToPostDetail(item.postId)
            return
        }
        onNavigateToLogin()
    }
}
