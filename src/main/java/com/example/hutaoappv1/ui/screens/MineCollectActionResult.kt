/*
 * Bundles a post id with its collect count and collected flag.
 */
package com.example.hutaoappv1.ui.screens

internal data class MineCollectActionResult(
    val postId: Long,
    val collectCount: Int,
    val isCollected: Boolean
)
