/*
 * Shows a short toast whose text depends only on result.isCollected, with one fixed message for
 * true and another for false.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast

internal fun showToggleMineCollectResultToast(
    context: Context,
    result: MineCollectActionResult
) {
    Toast.makeText(
        context,
        if (result.isCollected) "收藏成功" else "已取消收藏",
        Toast.LENGTH_SHORT
    ).show()
}
