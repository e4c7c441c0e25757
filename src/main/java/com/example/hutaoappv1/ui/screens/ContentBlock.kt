/*
 * Describes one content block, whose type string is the only field without a default.
 */
package com.example.hutaoappv1.ui.screens

/**
 * Callers can build a block from type alone; unset numbers default to zero, the image scale to 100
 * and the alignment to "center".
 */
data class ContentBlock(
    val type: String,
    val text: String = "",
    val fileId: String = "",
    val fileUrl: String = "",
    val coverFileId: String = "",
    val coverUrl: String = "",
    val imageScalePercent: Int = 100,
    val imageAlign: String = "center",
    val title: String = "",
    val bookId: Long = 0L,
    val articleId: Long = 0L,
    val postId: Long = 0L
)
