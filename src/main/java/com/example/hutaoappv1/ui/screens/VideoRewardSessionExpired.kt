/*
 * Handles an expired session by showing the message, logging the user out through UserSession,
 * then navigating to login.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

import com.example.hutaoappv1.data.model.UserSession

internal fun handleSessionExpired(context: Context, msg: String, onNavigateToLogin: () -> Unit) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    UserSession.logout()
    onNavigateToLogin()
}
