/*
 * Adapts a per-item content-type function to a per-index one; it throws if index is outside items.
 */
package com.example.hutaoappv1.ui.screens

class BookCirclePostSecondItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
