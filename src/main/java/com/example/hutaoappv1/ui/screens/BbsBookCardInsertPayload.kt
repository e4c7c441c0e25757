/*
 * Book, chapter, title and cover data handed to the insert callback.
 */
package com.example.hutaoappv1.ui.screens

data class BbsBookCardInsertPayload(
    val bookId: Long,
    val articleId: Long,
    val title: String,
    val coverUrl: String = "",
)
