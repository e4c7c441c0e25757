/*
 * Shows the given message briefly as a short toast in that context.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showProfileToast(context: Context, message: String) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
