/*
 * Holds one article's ids, title and text for TTS, with optional book details and a next article.
 */
package com.example.hutaoappv1.tts

data class ReaderTtsArticle(
    val bookId: Int,
    val articleId: Int,
    val articleTitle: String,
    val articleContent: String,
    val bookTitle: String = "",
    val authorName: String = "",
    val bookCover: String = "",
    val nextArticleId: Int = 0,
    val nextArticleTitle: String = ""
)
