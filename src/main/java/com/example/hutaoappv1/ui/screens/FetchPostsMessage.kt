/*
 * Shows the message as a short Toast in the given context.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private suspend fun showFetchPostsMessage(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
