/*
 * Immutable editor block record: text with a selection and an optional composition range, plus
 * file, cover, image scale and alignment, title and linked ids.
 */
package com.example.hutaoappv1.ui.screens

import java.util.UUID

/**
 * Omitting id draws a fresh random UUID on each construction, while copy() keeps the existing id.
 */
internal data class EditBlock(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val text: String = "",
    val selectionStart: Int = 0,
    val selectionEnd: Int = 0,
    val compositionStart: Int? = null,
    val compositionEnd: Int? = null,
    val fileId: String = "",
    val fileUrl: String = "",
    val coverFileId: String = "",
    val coverUrl: String = "",
    val imageScalePercent: Int = 100,
    val imageAlign: String = "center",
    val title: String = "",
    val bookId: Long = 0L,
    val articleId: Long = 0L,
    val postId: Long = 0L,
    val uploading: Boolean = false,
    val uploadProgress: Float? = null
)
