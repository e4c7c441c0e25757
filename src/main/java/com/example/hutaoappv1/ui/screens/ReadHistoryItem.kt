/*
 * Immutable record of one reading-history entry, pairing book and article details.
 */
package com.example.hutaoappv1.ui.screens

data class ReadHistoryItem(
    val bookId: Int,
    val articleId: Int,
    val readProgress: Int,
    val readTime: String,
    val bookTitle: String,
    val bookAbstract: String,
    val bookCover: String,
    val authorName: String,
    val articleTitle: String
) {
    /**
     * Joins both ids, so book 3 and article 7 give "3_7".
     */
    val uniqueKey: String get() = "${bookId}_${articleId}"
}
