/*
 * Maps a list index to its item's content type by applying contentType to that item.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsPostCardItemsContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
