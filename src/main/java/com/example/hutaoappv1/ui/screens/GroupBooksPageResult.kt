/*
 * Bundles one page of group book items with its paging position.
 */
package com.example.hutaoappv1.ui.screens

/**
 * Nothing here checks that currentPage stays within totalPages.
 */
internal data class GroupBooksPageResult(
    val list: List<GroupBookItem>,
    val currentPage: Int,
    val totalPages: Int,
)
