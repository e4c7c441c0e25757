/*
 * Adapts a key function that takes index and item into the index-only key a lazy layout expects.
 */
package com.example.hutaoappv1.ui.screens.marketplace

class OrdersOrderKeyFunction(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
