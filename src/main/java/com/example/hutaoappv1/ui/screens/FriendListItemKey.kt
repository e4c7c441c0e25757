/*
 * Maps a list index to the key that the given function returns for the item at that index.
 */
package com.example.hutaoappv1.ui.screens

class FriendListItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items[p1])
}
