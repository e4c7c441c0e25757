/*
 * Shows a fixed Chinese prompt asking the user to log in, as a short toast.
 */
package com.example.hutaoappv1.ui.screens

private fun showModerateLoginToast(context: android.content.Context) {
    android.widget.Toast.makeText(context, "请先登录", android.widget.Toast.LENGTH_SHORT).show()
}
