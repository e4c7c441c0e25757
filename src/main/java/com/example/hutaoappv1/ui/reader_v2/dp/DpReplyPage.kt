/*
 * Bundles a page of DpItem replies with paging counters and parentDpId.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

data class DpReplyPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val parentDpId: Int,
    val dpIdx: Int,
    val replies: List<DpItem>
)
