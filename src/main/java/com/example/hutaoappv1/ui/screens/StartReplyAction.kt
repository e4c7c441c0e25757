/*
 * Starts a reply to one item when the session has a login and a token, and otherwise sends the
 * user to login.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession

internal class StartReplyAction(
    private val onNavigateToLogin: () -> Unit,
    private val item: ReplyItem,
    private val replyingTo: MutableState<ReplyItem?>
) : () -> Unit {
    override fun invoke() {
        // Both checks must pass, so a logged-in flag with a blank token still goes to login.
        if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) {
            setReplyingTo(replyingTo, item)
        } else {
            onNavigateToLogin()
        }
    }
}
