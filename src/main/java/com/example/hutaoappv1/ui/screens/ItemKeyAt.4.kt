package com.example.hutaoappv1.ui.screens

/**
 * Turns a per-item key function into an index lookup. The index must be inside items.
 */
class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
