package com.example.hutaoappv1.ui.screens

// Maps a lazy list index to the key of the item at that position.
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
