/*
 * Turns an item-based key lambda into an index-based one through items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

internal class TokenGridKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
