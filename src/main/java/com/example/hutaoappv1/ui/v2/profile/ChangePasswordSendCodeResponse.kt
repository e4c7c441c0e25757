/*
 * Asks the server to send a password-change code. It posts the session token, this device's name
 * and the app version through changePasswordV2Post and returns that helper's map unchanged.
 */
package com.example.hutaoappv1.ui.v2.profile

import com.example.hutaoappv1.config.AppConfig
import com.example.hutaoappv1.data.model.UserSession
import com.example.hutaoappv1.security.SecurityManager

internal fun changePasswordSendCodeResponse(
    securityManager: SecurityManager
): Map<String, Any?> {
    // A linked map keeps the fields in insertion order: token, device name, app version.
    val body = linkedMapOf<String, String>()
    body["token"] = UserSession.token
    body["device_name"] = securityManager.getDeviceName()
    body["app_version"] = AppConfig.APP_VERSION
    return changePasswordV2Post(
        "http://203.0.113.10:54726/api/app/an/a/api/change_password_send_code.php",
        body
    )
}
