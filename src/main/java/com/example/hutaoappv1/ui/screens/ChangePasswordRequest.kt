/*
 * Posts request data to the fixed change-password endpoint through changePasswordPost and returns
 * the response map.
 */
package com.example.hutaoappv1.ui.screens

internal suspend fun requestChangePassword(requestData: LinkedHashMap<String, Any?>): Map<String, Any?> =
    changePasswordPost(apiUrl = "http://203.0.113.10:54726/api/app/an/a/api/change_password.php", requestData = requestData)
