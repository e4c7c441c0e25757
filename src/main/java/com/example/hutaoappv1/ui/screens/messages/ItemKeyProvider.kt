/*
 * Turns a per-item key function into a lookup by index over the items list.
 */
package com.example.hutaoappv1.ui.screens.messages

private class ItemKeyProvider(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
