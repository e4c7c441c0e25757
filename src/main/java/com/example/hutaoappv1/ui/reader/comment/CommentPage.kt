/*
 * Bundles one list of comments with its paging counters.
 */
package com.example.hutaoappv1.ui.reader.comment

data class CommentPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val comments: List<CommentItem>
)
