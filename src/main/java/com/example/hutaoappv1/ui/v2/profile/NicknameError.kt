/*
 * Shows nickname-change failures as short toasts.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.widget.Toast

internal fun showNicknameError(ctx: Context, resp: Map<String, Any?>) {
    // Falls back to the default text when "message" is absent or not a String.
    val msg = resp["message"] as? String ?: "修改失败"
    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
}

internal fun showNicknameFailure(ctx: Context) {
    Toast.makeText(ctx, "修改失败", Toast.LENGTH_SHORT).show()
}
