/*
 * Holds one page of DpItem replies under parentDpId, with the same paging counters as DpPage.
 */
package com.example.hutaoappv1.ui.reader.dp

data class DpReplyPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val parentDpId: Int,
    val dpIdx: Int,
    val replies: List<DpItem>
)
