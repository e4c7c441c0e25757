/*
 * Maps a lazy-list index to a content type by applying contentType to that array element.
 */
package com.example.hutaoappv1.ui.screens

private class GovernanceSectionItems3(private val contentType: (Any?) -> Any, private val items: Array<out Any?>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return contentType.invoke(items[index])
    }
}
