/*
 * Posts registration fields to the register endpoint; a null reply becomes an empty map.
 */
package com.example.hutaoappv1.ui.screens

fun doRegisterResp(reqData: Map<String, Any>): Map<String, Any?> {
    return registerPost("http://203.0.113.10:54726/api/app/an/a/api/register.php", reqData) ?: emptyMap()
}
