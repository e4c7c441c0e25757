/*
 * Shows a short Android toast with the message, or 删除成功 when the message is null.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private fun showDeleteSuccessMessage(
    context: Context,
    message: String?
) {
    Toast.makeText(
        context,
        message ?: "删除成功",
        Toast.LENGTH_SHORT
    ).show()
}
