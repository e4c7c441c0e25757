/*
 * One page of a group's apply items, with the total, the pending count and paging fields.
 */
package com.example.hutaoappv1.im.repository

data class ImGroupApplyPageState(
    val groupId: String,
    val items: List<ImGroupApplyItem>,
    val total: Int,
    val pendingCount: Int,
    val page: Int,
    val pageSize: Int,
    val hasMore: Boolean
)
