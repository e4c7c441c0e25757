/*
 * Adapts a key function that takes an index and an item to an index-only lookup.
 */
package com.example.hutaoappv1.ui.screens

private class BookCircleItemKeyLambda(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
