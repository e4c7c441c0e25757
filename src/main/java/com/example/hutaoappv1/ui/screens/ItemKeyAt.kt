package com.example.hutaoappv1.ui.screens

// Maps a lazy list index to the key of the item at that position.
class ItemKeyAt<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException if the index is outside items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
