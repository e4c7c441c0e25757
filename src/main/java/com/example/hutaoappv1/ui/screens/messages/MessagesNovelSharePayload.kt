/*
 * Holds the book and article fields of a novel share, each with a default so any subset can be
 * given.
 */
package com.example.hutaoappv1.ui.screens.messages

data class MessagesNovelSharePayload(
    val bookId: Int = 0,
    val bookName: String = "",
    val author: String = "",
    val articleId: Int = 0,
    val articleTitle: String = "",
    val coverUrl: String = "",
)
