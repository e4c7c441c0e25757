/*
 * Immutable holder for one publish category with its icon and sort order.
 */
package com.example.hutaoappv1.ui.screens

data class PublishCategoryItem(
    val cateId: Int,
    val name: String,
    val iconUrl: String,
    val sortOrder: Int
)
