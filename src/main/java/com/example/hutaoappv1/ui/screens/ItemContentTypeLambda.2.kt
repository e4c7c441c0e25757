/*
 * Adapts a per-item content-type function to an index-based one by looking up the entry in items.
 */
package com.example.hutaoappv1.ui.screens

// Generated class for content type
private class NullableItemContentTypeLambda(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
