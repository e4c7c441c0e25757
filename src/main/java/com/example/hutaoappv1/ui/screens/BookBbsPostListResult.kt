/*
 * Pairs a list of posts with a total page count.
 */
package com.example.hutaoappv1.ui.screens

data class BookBbsPostListResult(
    val list: List<BookBbsPostItem>,
    val totalPages: Int
)
