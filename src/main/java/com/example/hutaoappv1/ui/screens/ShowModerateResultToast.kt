/*
 * Shows the message as a short toast, falling back to a fixed default text when the message is
 * null.
 */
package com.example.hutaoappv1.ui.screens

internal fun showModerateResultToast(context: android.content.Context, message: String?) {
    android.widget.Toast.makeText(context, message ?: "操作成功", android.widget.Toast.LENGTH_SHORT).show()
}
