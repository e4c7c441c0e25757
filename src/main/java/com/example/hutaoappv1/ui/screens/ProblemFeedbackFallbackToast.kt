/*
 * Shows the fallback error text as a short toast, with no other message to prefer.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showProblemFeedbackFallback(
    context: Context,
    fallbackError: String,
) {
    Toast.makeText(context, fallbackError, Toast.LENGTH_SHORT).show()
}
