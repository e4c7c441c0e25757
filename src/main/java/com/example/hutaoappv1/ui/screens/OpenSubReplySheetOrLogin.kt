/*
 * Opens the sub-reply sheet only when the session is logged in with a non-blank token; otherwise
 * it calls the login callback instead.
 */
package com.example.hutaoappv1.ui.screens

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession

internal class OpenSubReplySheetOrLogin(
	private val onNavigateToLogin: () -> Unit,
	private val reply: ReplyItem,
	private val subReplySheetRequest: MutableState<SubReplySheetRequest?>
) : Function0<Unit> {
	override fun invoke() {
			if (UserSession.isLoggedIn && UserSession.token.isNotBlank()) {
					// The same reply fills both request arguments.
					subReplySheetRequest.value = SubReplySheetRequest(reply, reply)
			} else {
					onNavigateToLogin()
			}
	}
}
