package com.example.hutaoappv1.ui.screens

/**
 * Maps an index to its item's content type; items indexes directly, without bounds checks.
 */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
