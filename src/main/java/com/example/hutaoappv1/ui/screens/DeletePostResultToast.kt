/*
 * Shows the message as a short toast, or a fixed fallback text when the message is null.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal class DeletePostResultToast(
    private val context: Context,
    private val message: String?
) {
    fun show() { Toast.makeText(context, message ?: "删除成功", Toast.LENGTH_SHORT).show() }
}
