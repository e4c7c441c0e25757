/*
 * Maps a list position to the lazy-list key of the item there.
 */
package com.example.hutaoappv1.ui.screens

class SubReplyKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
