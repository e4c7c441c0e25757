/*
 * Holds one page of DpItem entries with total and paging counters for a dpIdx.
 */
package com.example.hutaoappv1.ui.reader.dp

data class DpPage(
    val total: Int,
    val page: Int,
    val pageSize: Int,
    val totalPages: Int,
    val dpIdx: Int,
    val dps: List<DpItem>
)
