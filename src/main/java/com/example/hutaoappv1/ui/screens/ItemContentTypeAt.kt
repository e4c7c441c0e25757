/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.example.hutaoappv1.ui.screens

class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
