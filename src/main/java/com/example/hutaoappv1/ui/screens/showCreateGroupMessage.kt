/*
 * Toasts the response's message, or a fixed failure text when it is missing or not a string.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showCreateGroupMessage(ctx: Context, resp: Map<String, Any?>) {
    val message = (resp["message"] as? String) ?: "创建失败"
    Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
}
