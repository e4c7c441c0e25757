/*
 * Turns a per-item content-type function into an index lookup by applying it to items[index]; an
 * index outside the list throws.
 */
package com.example.hutaoappv1.ui.screens.messages

private class NullableItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
