/*
 * Holds a like action's outcome: target id, like count and liked state.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsListLikeActionResult(
    val targetId: Long,
    val likeCount: Int,
    val isLiked: Boolean
)
