/*
 * Shows a short toast of the message, or of the fallback text when the message is blank.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showProblemFeedbackError(
    context: Context,
    message: String,
    fallbackError: String,
) {
    Toast.makeText(context, message.ifBlank { fallbackError }, Toast.LENGTH_SHORT).show()
}
