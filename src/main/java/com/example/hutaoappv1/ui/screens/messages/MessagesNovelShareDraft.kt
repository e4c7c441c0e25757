/*
 * Holds a book to share, optionally with one of its articles; only bookId and bookName have no
 * default.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesNovelShareDraft(
    val bookId: Int,
    val bookName: String,
    val coverUrl: String = "",
    val author: String = "",
    val articleId: Int? = null,
    val articleTitle: String = ""
)
