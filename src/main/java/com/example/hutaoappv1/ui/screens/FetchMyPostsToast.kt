/*
 * Shows a caller-supplied message as a short toast; being private, it is callable only from this
 * file.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private fun showFetchMyPostsToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
