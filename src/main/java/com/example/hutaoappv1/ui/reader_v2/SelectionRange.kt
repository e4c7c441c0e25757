/*
 * Pairs a start and an end value describing one selection; nothing here checks their order.
 */
package com.example.hutaoappv1.ui.reader_v2

data class SelectionRange(
    val start: Int,
    val end: Int
)
