/*
 * Adapts a per-item key function to a per-index one by looking the item up in items.
 */
package com.example.hutaoappv1.ui.screens

class BookCirclePostItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Lazy lists require each returned key to be unique across items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
