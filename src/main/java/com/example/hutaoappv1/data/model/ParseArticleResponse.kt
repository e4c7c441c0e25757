/*
 * Response envelope with a code, a message and a ParseArticleData payload that may be null.
 */
package com.example.hutaoappv1.data.model

data class ParseArticleResponse(
    val code: Int,
    val message: String,
    val data: ParseArticleData?
)
