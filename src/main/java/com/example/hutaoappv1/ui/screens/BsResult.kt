/*
 * One page of bookshelf items, with the current page number and the total page count.
 */
package com.example.hutaoappv1.ui.screens

internal data class BsResult(
    val list: List<BookshelfItem>,
    val currentPage: Int,
    val totalPages: Int
)
