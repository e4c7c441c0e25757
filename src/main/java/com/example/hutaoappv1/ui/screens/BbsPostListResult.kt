/*
 * Pairs a list of posts with a totalPages count.
 */
package com.example.hutaoappv1.ui.screens

data class BbsPostListResult(
    val list: List<BbsPostItem>,
    val totalPages: Int
)
