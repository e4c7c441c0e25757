/*
 * Turns a per-category key function into a lookup by index over the given category list.
 */
package com.example.hutaoappv1.ui.screens

internal class BookCircleCategoryKeyLambda(
    private val key: (BbsCategoryItem) -> Any,
    private val items: List<BbsCategoryItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
