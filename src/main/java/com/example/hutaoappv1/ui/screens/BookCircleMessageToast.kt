/*
 * Shows the given message text as a short-duration toast in the supplied context.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private fun showMessageToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
