/*
 * Bundles a list of post items with a total page count.
 */
package com.example.hutaoappv1.ui.screens

internal data class MineListResult(
    val list: List<MinePostItem>,
    val totalPages: Int
)
