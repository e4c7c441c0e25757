/*
 * Holds one page of comments together with the paging counts that describe it.
 */
package com.example.hutaoappv1.ui.reader_v2.comment

data class CommentPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val comments: List<CommentItem>
)
