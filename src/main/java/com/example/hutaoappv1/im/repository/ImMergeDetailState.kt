/*
 * Holds a merge's id, title, message count and item list, with creator and time text optional.
 */
package com.example.hutaoappv1.im.repository

data class ImMergeDetailState(
    val mergeId: String,
    val title: String,
    val msgCount: Int,
    val creatorUid: String = "",
    val createTimeText: String = "",
    val items: List<ImMergeDetailItem>,
)
