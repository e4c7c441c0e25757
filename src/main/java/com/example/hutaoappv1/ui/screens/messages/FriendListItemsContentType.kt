/*
 * Maps a list index to its friend item's content type via the wrapped function.
 */
package com.example.hutaoappv1.ui.screens.messages

class FriendListItemsContentType(
    private val contentType: Function1<FriendRowItem, Any?>,
    private val items: List<FriendRowItem>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
