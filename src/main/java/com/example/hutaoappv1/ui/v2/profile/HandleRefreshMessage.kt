/*
 * Reacts to a decrypted response map by looking only at its message text.
 */
package com.example.hutaoappv1.ui.v2.profile

import android.content.Context
import android.widget.Toast
import com.example.hutaoappv1.data.model.UserSession

// 消息提示登录失效时退出登录并提示
fun handleRefreshMessage(decrypted: Map<String, Any>, context: Context) {
    // A missing or non-String message becomes empty, so it matches neither keyword and nothing
    // happens.
    val message = decrypted["message"] as? String ?: ""
    if (message.contains("过期") || message.contains("登录")) {
        UserSession.logout()
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
