/*
 * Turns a per-item key function into a lookup by index over the given items list.
 */
package com.example.hutaoappv1.ui.reader_v3

class ReaderBookshelfGroupItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
