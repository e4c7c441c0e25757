/*
 * Shows a short Toast with a failure prefix and the exception's message; a null message is printed
 * as the text null.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showRequestError(context: Context, e: Exception) {
    Toast.makeText(context, "修改失败: ${e.message}", Toast.LENGTH_SHORT).show()
}
