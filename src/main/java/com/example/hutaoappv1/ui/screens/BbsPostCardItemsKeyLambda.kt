/*
 * Turns a list index into a key by applying key to that item.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsPostCardItemsKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(p1: Int): Any?
    {
        return key.invoke(items[p1])
    }
}
