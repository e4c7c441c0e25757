/*
 * An immutable value holding a category's id, name, icon URL and sort order.
 */
package com.example.hutaoappv1.ui.screens

internal data class ModerationCategoryCacheItem(
    val cateId: Int,
    val name: String,
    val iconUrl: String,
    val sortOrder: Int
)
