/*
 * Maps an index to the content type the function returns for that item.
 */
package com.example.hutaoappv1.ui.screens

internal class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
