package com.example.hutaoappv1.ui.screens

/** Maps an item index to the content type that [contentType] computes for that item of [items]. */
class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Uses the same index rules as the key lookup, so i must be within items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
