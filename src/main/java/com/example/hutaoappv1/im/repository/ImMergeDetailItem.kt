/*
 * Holds one entry of a merge detail list, ordered by sortOrder; every other field has a default,
 * and msgType defaults to "text".
 */
package com.example.hutaoappv1.im.repository

data class ImMergeDetailItem(
    val sortOrder: Int,
    val originalMsgId: Long = 0L,
    val senderUid: String = "",
    val senderName: String = "",
    val msgType: String = "text",
    val content: String = "",
    val originalTimeText: String = ""
)
