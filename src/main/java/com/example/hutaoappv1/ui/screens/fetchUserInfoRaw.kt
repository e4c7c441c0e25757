/*
 * Posts an already encrypted payload to the user-info endpoint and returns doPost's raw, nullable
 * reply unchanged.
 */
package com.example.hutaoappv1.ui.screens

private suspend fun fetchUserInfoRaw(
    encrypted: String
): String? {
    return doPost("http://203.0.113.10:54726/api/app/an/a/api/get_user_info.php", encrypted)
}
