/*
 * Carries the token and ids plus paging, where page defaults to 1 and page_size to 20.
 */
package com.example.hutaoappv1.im.data.remote

data class ImPagedRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val page: Int = 1,
    val page_size: Int = 20
)
