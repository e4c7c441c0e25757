/*
 * Maps a list index to the content type of the item at that index, using the given function.
 */
package com.example.hutaoappv1.ui.screens

internal class ItemContentTypeLambda(
    private val contentType: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
