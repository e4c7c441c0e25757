/*
 * Adapts a per-item content-type lambda into an index lookup over a fixed list.
 */
package com.example.hutaoappv1.ui.screens.messages

class NullableItemContentTypeProvider(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
