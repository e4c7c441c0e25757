/*
 * Shows the given message as a short Android toast in the supplied context.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private fun showCollectsMessage(
    context: Context,
    message: String
) {
    Toast.makeText(
        context,
        message,
        Toast.LENGTH_SHORT
    ).show()
}
