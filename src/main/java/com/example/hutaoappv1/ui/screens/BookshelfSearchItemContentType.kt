/*
 * Turns a list index into a content type by applying contentType to that entry.
 */
package com.example.hutaoappv1.ui.screens

private class BookshelfSearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
