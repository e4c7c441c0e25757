/*
 * Adapts a per-item content type lambda into an index-based lookup over a fixed list.
 */
package com.example.hutaoappv1.ui.screens.messages

class DefaultItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
