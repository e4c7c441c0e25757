/*
 * Ends the user session, then shows the given message as a short toast unless silent is true.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.hutaoappv1.data.model.UserSession

internal suspend fun logoutProblemFeedbackSession(
    silent: Boolean,
    context: Context,
    message: String,
) {
    UserSession.logout()
    if (!silent) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
