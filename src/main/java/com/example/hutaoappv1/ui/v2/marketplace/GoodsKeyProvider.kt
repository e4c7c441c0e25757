/*
 * Builds a grid item key by passing the index and its item to key.
 */
package com.example.hutaoappv1.ui.v2.marketplace

internal class GoodsKeyProvider(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(
            index,
            items[index]
        )
}
