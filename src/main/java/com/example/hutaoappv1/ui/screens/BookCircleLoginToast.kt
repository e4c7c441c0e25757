/*
 * Shows a fixed short-duration toast asking the user to log in first.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private fun showLoginRequiredToast(context: Context) {
    Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
}
