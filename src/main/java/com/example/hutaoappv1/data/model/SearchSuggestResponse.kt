/*
 * Suggestion API envelope: status code, message and optional data.
 */
package com.example.hutaoappv1.data.model

data class SearchSuggestResponse(
    val code: Int,
    val message: String,
    val data: SearchSuggestData?
)
