/*
 * Looks up the item at an index and returns the content type the lambda gives for it.
 */
package com.example.hutaoappv1.ui.reader_v2.dp

internal class SheetContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(this.items[index])
    }
}
