/*
 * Turns an item-based content-type lambda into an index-based one by reading items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

internal class TokenGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
