/*
 * Gives a grid the content type for an index by applying contentType to items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

internal class GridItemsContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
