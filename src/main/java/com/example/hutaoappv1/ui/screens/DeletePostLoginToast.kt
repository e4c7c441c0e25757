/*
 * Shows a fixed short-duration toast through the held context each time show is called.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private class DeletePostLoginToast(private val context: Context) {
    fun show() { Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show() }
}
