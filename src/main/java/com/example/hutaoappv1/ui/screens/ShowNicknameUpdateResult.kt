/*
 * Toasts the response's message entry, or a fixed failure text when that entry is missing or not a
 * String.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showApiMessage(context: Context, resp: Map<String, Any?>) {
    val message = resp["message"] as? String ?: "修改失败"
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
