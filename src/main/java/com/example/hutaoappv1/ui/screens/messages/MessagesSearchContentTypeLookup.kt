/*
 * Turns a search result index into that item's content type.
 */
package com.example.hutaoappv1.ui.screens.messages

/**
 * 给每行数据分配 contentType 的对象
 */
internal class MessagesSearchContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
