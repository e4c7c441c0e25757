/*
 * Click handler that opens the reply box for this item only when a session is present, otherwise
 * it hands off to the login navigation.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession

internal class ReplyLoginGuard(private val onNavigateToLogin: () -> Unit, private val item: ReplyItem, private val replyingTo: MutableState<ReplyItem?>) : Function0<Unit> {
    override fun invoke() {
        // Both checks are needed: a logged-in flag with a blank token also counts as logged out.
        if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) {
            replyingTo.value = item
        } else {
            onNavigateToLogin()
        }
    }
}
