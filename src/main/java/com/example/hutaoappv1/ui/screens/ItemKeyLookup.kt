/*
 * Maps an index to the key the function returns for that item.
 */
package com.example.hutaoappv1.ui.screens

internal class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
