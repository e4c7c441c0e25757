/*
 * Gives a grid the key for an index by applying key to items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

internal class GridItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
