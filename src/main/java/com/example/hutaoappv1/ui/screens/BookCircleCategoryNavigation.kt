/*
 * Click handler that passes one category's cateId and name to the navigation callback.
 */
package com.example.hutaoappv1.ui.screens

internal class BookCircleCategoryNavigation(
    private val onNavigateToCategory: (Int, String) -> Unit,
    private val item: BbsCategoryItem
) : () -> Unit {
    override fun invoke() {
        onNavigateToCategory(item.cateId, item.name)
    }
}
