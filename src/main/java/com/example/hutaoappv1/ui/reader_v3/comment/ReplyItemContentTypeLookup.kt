/*
 * Maps a list index to its item's content type via the supplied function.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

/** replyItems, contentType */
private class ReplyItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = contentType(items[it])
}
