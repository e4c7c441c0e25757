/*
 * Request fields naming a merchant and a site, with an optional token.
 */
package com.example.hutaoappv1.tts

data class TtsInfoRequest(
    val merchant_id: Int,
    val site_id: Int,
    val token: String? = null
)
