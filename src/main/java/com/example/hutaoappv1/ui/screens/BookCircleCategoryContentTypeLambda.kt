/*
 * Turns a per-category content-type function into a lookup by index over a fixed list; an index
 * outside the list throws.
 */
package com.example.hutaoappv1.ui.screens

internal class BookCircleCategoryContentTypeLambda(
    private val contentType: (BbsCategoryItem) -> Any?,
    private val items: List<BbsCategoryItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
