/*
 * Content type function for friend list items that returns null for every item.
 */
package com.example.hutaoappv1.ui.screens

object FriendListDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
