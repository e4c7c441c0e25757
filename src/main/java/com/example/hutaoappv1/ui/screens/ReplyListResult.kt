/*
 * Holds reply items and the page count; canTopReply defaults to false and locateReply to null.
 */
package com.example.hutaoappv1.ui.screens

data class ReplyListResult(
    val list: List<ReplyItem>,
    val totalPages: Int,
    val canTopReply: Boolean = false,
    val locateReply: LocateReplyInfo? = null,
)
