/*
 * Adapts a per-item content-type function to a per-index one by looking the item up in items.
 */
package com.example.hutaoappv1.ui.screens

class BookCirclePostItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws if index is outside items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
