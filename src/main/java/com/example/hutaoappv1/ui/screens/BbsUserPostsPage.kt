/*
 * Bundles one page of post items with paging counts and the sort type as a string.
 */
package com.example.hutaoappv1.ui.screens

data class BbsUserPostsPage(
    val total: Int,
    val page: Int,
    val totalPages: Int,
    val sortType: String,
    val list: List<BbsUserPostItem>
)
