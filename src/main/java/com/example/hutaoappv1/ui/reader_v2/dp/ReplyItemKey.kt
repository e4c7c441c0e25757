/*
 * Returns the key for the item at an index, using the supplied key lambda.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

internal class ReplyItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return this.key.invoke(this.items[index])
    }
}
