/*
 * Shows the caller's message unchanged as a short-duration toast; the body never suspends.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showToggleReplyTopMessage(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
