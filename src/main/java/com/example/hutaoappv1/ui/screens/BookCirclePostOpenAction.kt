/*
 * Opens one post's detail page on click when the user is logged in; otherwise it goes to login.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.data.model.UserSession

internal class BookCirclePostOpenAction(
    private val item: BbsPostItem,
    private val onNavigateToPostDetail: (Long) -> Unit,
    private val onNavigateToLogin: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Posts with an id of zero or below do nothing, not even a redirect to login.
        if (item.postId > 0L) {
            // A blank token counts as logged out, even when isLoggedIn is set.
            if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) {
                onNavigateToPostDetail(item.postId)
            } else {
                onNavigateToLogin()
            }
        }
    }
}
