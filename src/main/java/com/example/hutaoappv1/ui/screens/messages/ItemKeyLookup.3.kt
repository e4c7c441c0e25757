/*
 * Turns a per-item key function into an index-based lookup over a fixed list.
 */
package com.example.hutaoappv1.ui.screens.messages

class ItemKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: kotlin.collections.List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(it: Int): Any? {
        return key(items[it])
    }
}
