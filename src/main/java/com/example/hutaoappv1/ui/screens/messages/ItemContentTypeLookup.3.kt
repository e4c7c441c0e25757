/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed list.
 */
package com.example.hutaoappv1.ui.screens.messages

class ItemContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: kotlin.collections.List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return contentType(items[it])
    }
}
