/*
 * Maps a list index to its friend item's key via the wrapped function.
 */
package com.example.hutaoappv1.ui.screens.messages

class FriendListItemsKey(
    private val key: Function1<FriendRowItem, Any>,
    private val items: List<FriendRowItem>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
