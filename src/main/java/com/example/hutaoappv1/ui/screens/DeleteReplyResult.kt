/*
 * Pairs a reply id with a count of deleted items as one result value.
 */
package com.example.hutaoappv1.ui.screens

internal data class DeleteReplyResult(
    val replyId: Long,
    val deletedCount: Int
)
