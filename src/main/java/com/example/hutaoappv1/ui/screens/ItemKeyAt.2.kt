package com.example.hutaoappv1.ui.screens

/**
 * Maps an index to its item's key; index must be within items' bounds.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
