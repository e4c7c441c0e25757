/*
 * Completes a password change by posting the session token, the caller's already-trimmed code and
 * the current password field value through changePasswordV2Post, returning its map.
 */
package com.example.hutaoappv1.ui.v2.profile

import androidx.compose.runtime.MutableState
import com.example.hutaoappv1.data.model.UserSession

internal fun changePasswordSubmitResponse(
    trimmedCode: String,
    passwordState: MutableState<String>
): Map<String, Any?> {
    val body = linkedMapOf<String, String>()
    body["token"] = UserSession.token
    body["code"] = trimmedCode
    body["password"] = passwordState.value
    return changePasswordV2Post(
        "http://203.0.113.10:54726/api/app/an/a/api/change_password.php",
        body
    )
}
