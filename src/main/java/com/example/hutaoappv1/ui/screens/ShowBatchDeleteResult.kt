/*
 * Toasts the response's message, or a fixed batch-failure text.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

/** 显示批量删除结果 Toast */
internal fun showBatchDeleteResult(context: Context, resp: Map<String, Any>) {
    // A missing or non-String message uses the fallback.
    val msg = resp["message"] as? String ?: "批量删除失败"
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}
