/*
 * Maps a list index to its item's key using the given key function.
 */
package com.example.hutaoappv1.ui.reader_v3.comment

/** replyItems, key */
private class ReplyItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}
