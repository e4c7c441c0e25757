/*
 * Shows the given message text as a short Android toast on the supplied context.
 */
package com.example.hutaoappv1.ui.screens

private fun showModerateMessageToast(context: android.content.Context, message: String) {
    android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
}
