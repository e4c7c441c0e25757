/*
 * Maps a list position to its item's key; the index must be within the list's bounds.
 */
package com.example.hutaoappv1.ui.reader_v2

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
