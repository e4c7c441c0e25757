/*
 * Wraps a per-item content-type function as an index lookup that applies it to items[index].
 */
package com.example.hutaoappv1.ui.screens.messages

private class LazyItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
