package com.example.hutaoappv1.ui.screens

/**
 * Groups a book id, article id, title and cover URL into one value.
 */
internal data class DetailBook(
    val bookId: Long,
    val articleId: Long,
    val title: String,
    val coverUrl: String
)
