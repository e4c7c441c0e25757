/*
 * Turns a per-item content-type lambda into an index-based one by reading the item from items.
 */
package com.example.hutaoappv1.ui.screens

internal class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
