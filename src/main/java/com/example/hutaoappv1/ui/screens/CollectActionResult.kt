/*
 * Holds a post id with its collect count and whether it is collected.
 */
package com.example.hutaoappv1.ui.screens

internal data class CollectActionResult(
    val postId: Long,
    val collectCount: Int,
    val isCollected: Boolean
)
