/*
 * Data class holding token, merchant and site ids plus a keyword string.
 */
package com.example.hutaoappv1.im.data.remote

data class ImUserSearchRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val keyword: String
)
