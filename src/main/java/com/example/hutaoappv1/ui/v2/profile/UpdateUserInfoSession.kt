/*
 * Passes the data map straight through to the shared user session.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.example.hutaoappv1.data.model.UserSession

fun updateUserInfoSession(data: Map<String, Any>) {
    UserSession.updateUserInfo(data)
}
