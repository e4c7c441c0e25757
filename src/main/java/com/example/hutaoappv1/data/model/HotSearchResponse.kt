/*
 * Response envelope with a code, a message and a HotSearchData payload that may be null.
 */
package com.example.hutaoappv1.data.model

data class HotSearchResponse(
    val code: Int,
    val message: String,
    val data: HotSearchData?
)
