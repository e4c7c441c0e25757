package com.example.hutaoappv1.ui.screens

/**
 * One book the book-card picker offers, from reading history or the bookshelf; effectiveArticleId
 * is the chapter the user is at there (0: none), shown as selected in the chapter step.
 */
data class BbsBookCardCandidate(
    val bookId: Long,
    val bookTitle: String,
    val coverUrl: String,
    val authorName: String,
    val articleTitle: String,
    val effectiveArticleId: Long
)
