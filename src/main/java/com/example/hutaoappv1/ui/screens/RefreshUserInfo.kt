/*
 * Refreshes UserSession from the server in one suspend call. A logged-out session returns false
 * without sending a request, and a null response or a nonzero code returns false. Only code 0 with
 * a map under data reaches applyRefreshedUserInfo.
 */
package com.example.hutaoappv1.ui.screens

import android.content.Context
import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecureRequestHelper

/**
 * Fetches the current user's info (get_user_info.php) into UserSession. False when logged out, on
 * a failed request or a refusal; a refusal that says the login expired logs out.
 */
suspend fun refreshUserInfo(context: Context): Boolean {
    if (!UserSession.isLoggedIn) return false
    val resp = SecureRequestHelper.postEncrypted(
        url = "${AppConfig.BASE_URL}api/app/an/a/api/get_user_info.php",
        params = mapOf(
            "token" to UserSession.token,
            "merchant_id" to AppConfig.MERCHANT_ID,
            "site_id" to AppConfig.SITE_ID
        ),
        options = SecureRequestHelper.Options(logTag = "refreshUserInfo")
    ) ?: return false
    // A missing or non-numeric code also counts as a refusal, so the message handler sees it.
    if ((resp["code"] as? Number)?.toInt() != 0) {
        handleRefreshUserInfoMessage(resp, context)
        return false
    }
    @Suppress("UNCHECKED_CAST")
    val data = resp["data"] as? Map<String, Any> ?: return false
    applyRefreshedUserInfo(data)
    return true
}
