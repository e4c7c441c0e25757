/*
 * Posts fields to the sendemail endpoint through registerPost and returns an empty map instead of
 * null.
 */
package com.example.hutaoappv1.ui.screens

fun sendCodeResp(data: Map<String, Any>): Map<String, Any?> {
    return registerPost(
        "http://203.0.113.10:54726/api/app/an/a/api/sendemail.php",
        data
    ) ?: emptyMap()
}
