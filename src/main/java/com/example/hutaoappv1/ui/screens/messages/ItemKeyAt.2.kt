/*
 * Turns a per-item key function into an index lookup by applying it to items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

private class NullableItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
