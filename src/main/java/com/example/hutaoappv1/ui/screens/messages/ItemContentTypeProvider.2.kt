/*
 * Maps a list index to its item's content type by looking up items[index] and applying
 * contentType. An out-of-range index throws.
 */
package com.example.hutaoappv1.ui.screens.messages

private class ItemContentTypeProviderOfAny(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
