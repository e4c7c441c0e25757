/*
 * Bundles one page of DpItem entries with its paging counters.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

data class DpPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val dpIdx: Int,
    val dps: List<DpItem>
)
