package com.example.hutaoappv1.ui.screens

/** Maps an item index to the key that [key] computes for that item of [items]. */
class ItemKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i lies outside items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
