/*
 * Carries the post id, title and optional cover URL to insert.
 */
package com.example.hutaoappv1.ui.screens

data class BbsPostCardInsertPayload(
    val postId: Long,
    val title: String,
    val coverUrl: String = "",
)
