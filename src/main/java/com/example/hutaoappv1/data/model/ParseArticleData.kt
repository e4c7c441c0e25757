/*
 * Parse result carrying an optional article_id and a book_id that defaults to zero.
 */
package com.example.hutaoappv1.data.model

import com.google.gson.annotations.SerializedName

data class ParseArticleData(
    @SerializedName("article_id")
    val articleId: Long? = null,
    @SerializedName("book_id")
    val bookId: Long = 0
)
