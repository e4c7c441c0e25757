/*
 * Shows a short toast whose fixed text depends on isTop: the first string when true, the second
 * otherwise.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun showToggleReplyTopState(context: Context, isTop: Boolean) {
    Toast.makeText(context, if (isTop) "置顶成功" else "已取消置顶", Toast.LENGTH_SHORT).show()
}
