/*
 * Turns a list index into a key by applying key to that entry.
 */
package com.example.hutaoappv1.ui.screens

private class BookshelfSearchItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
