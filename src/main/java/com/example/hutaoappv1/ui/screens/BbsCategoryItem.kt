/*
 * Immutable record pairing a category id with its name, icon URL and sort order.
 */
package com.example.hutaoappv1.ui.screens

internal data class BbsCategoryItem(
    val cateId: Int,
    val name: String,
    val iconUrl: String,
    val sortOrder: Int
)
