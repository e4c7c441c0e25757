/*
 * Immutable outcome of a like action: target id, updated count, liked state.
 */
package com.example.hutaoappv1.ui.screens

internal data class LikeActionResult(
    val targetId: Long,
    val likeCount: Int,
    val isLiked: Boolean
)
