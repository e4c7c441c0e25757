/*
 * Holds one reading-history entry: book and article ids, progress, read time and display text.
 */
package com.example.hutaoappv1.ui.v2.profile

internal data class ReadHistoryV2Item(
    val bookId: Int,
    val articleId: Int,
    val readProgress: Int,
    val readTime: String,
    val bookTitle: String,
    val bookCover: String,
    val authorName: String,
    val articleTitle: String,
) {
    /**
     * Joins both ids with an underscore: book 12 and article 345 give "12_345".
     */
    val uniqueKey: String
        get() = "$bookId" + "_$articleId"
}
