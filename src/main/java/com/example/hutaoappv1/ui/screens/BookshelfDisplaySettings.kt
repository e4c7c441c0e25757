/*
 * Bookshelf display flags, plus a primary-text choice that is reduced to two allowed values.
 */
package com.example.hutaoappv1.ui.screens

internal data class BookshelfDisplaySettings(
    val showBookTitle: Boolean,
    val showArticleTitle: Boolean,
    val primaryText: String
) {
    /**
     * Any value other than exactly "article", such as "Article", becomes "book".
     */
    val normalizedPrimaryText: String
        get() = if (primaryText == "article") "article" else "book"
}
