/*
 * Logs the user out and shows the message as a toast when the decrypted message mentions expiry or
 * login.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import android.widget.Toast
import com.example.hutaoappv1.data.model.UserSession

internal fun handleRefreshUserInfoMessage(decrypted: Map<String, Any?>, context: Context) {
    // A missing or non-string message becomes empty and changes nothing.
    val message = decrypted["message"] as? String ?: ""
    if (message.contains("过期") || message.contains("登录")) {
        UserSession.logout()
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
