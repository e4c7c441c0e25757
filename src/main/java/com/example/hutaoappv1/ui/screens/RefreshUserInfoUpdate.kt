/*
 * Passes refreshed user-info data directly to UserSession.updateUserInfo.
 */
package com.example.hutaoappv1.ui.screens

import com.example.hutaoappv1.data.model.UserSession

internal fun applyRefreshedUserInfo(data: Map<String, Any>) {
    UserSession.updateUserInfo(data)
}
