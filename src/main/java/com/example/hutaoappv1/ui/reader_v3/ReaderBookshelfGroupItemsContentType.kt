/*
 * Turns a per-item content-type function into a lookup by index over a fixed list.
 */
package com.example.hutaoappv1.ui.reader_v3

class ReaderBookshelfGroupItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
