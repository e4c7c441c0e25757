/*
 * Generic mapper that applies key to the item at an index.
 */
package com.example.hutaoappv1.ui.screens

internal class ItemKeyMapper<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? = key(items[it])
}
