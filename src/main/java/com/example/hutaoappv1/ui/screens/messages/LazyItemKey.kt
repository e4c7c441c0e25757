/*
 * Wraps a per-item key function as an index lookup that applies it to items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

private class LazyItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
