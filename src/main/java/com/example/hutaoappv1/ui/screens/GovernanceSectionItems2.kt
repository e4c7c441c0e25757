/*
 * Maps a lazy-list index to a key by applying key to that array element.
 */
package com.example.hutaoappv1.ui.screens

private class GovernanceSectionItems2(private val key: (Any?) -> Any, private val items: Array<out Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
