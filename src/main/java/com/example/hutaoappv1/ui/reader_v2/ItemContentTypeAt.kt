/*
 * Turns a per-item content-type function into a lookup by list position, reading the item at that
 * index first.
 */
package com.example.hutaoappv1.ui.reader_v2

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
