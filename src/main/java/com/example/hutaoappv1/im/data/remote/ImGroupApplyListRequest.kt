/*
 * Carries a token, merchant and site ids, a group id and paging values; omitted arguments give
 * page 1, page_size 20 and show_all 0.
 */
package com.example.hutaoappv1.im.data.remote

data class ImGroupApplyListRequest(
    val token: String,
    val merchant_id: Int,
    val site_id: Int,
    val group_id: String,
    val page: Int = 1,
    val page_size: Int = 20,
    val show_all: Int = 0
)
