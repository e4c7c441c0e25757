/*
 * Shows a fixed short-duration toast through the held context each time show is called.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

private class DeleteReplySuccessToast(private val context: Context) {
    fun show() { Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show() }
}
