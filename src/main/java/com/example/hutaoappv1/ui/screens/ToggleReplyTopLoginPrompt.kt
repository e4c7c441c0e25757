/*
 * Shows a short-duration toast with one fixed, hard-coded prompt string in the given context.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showToggleReplyTopLoginPrompt(context: Context) {
    Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
}
