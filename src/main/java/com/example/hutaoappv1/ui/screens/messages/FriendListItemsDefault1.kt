/*
 * Function that ignores its argument and always returns null.
 */
package com.example.hutaoappv1.ui.screens.messages

object FriendListItemsDefault1 : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
