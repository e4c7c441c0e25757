/*
 * Maps a list index to the content type of the item at that index by calling the given function.
 */
package com.example.hutaoappv1.ui.screens

class FriendApplyItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
