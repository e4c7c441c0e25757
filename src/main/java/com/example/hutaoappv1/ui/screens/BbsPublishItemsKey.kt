/*
 * Maps a list index to the key of its element.
 */
package com.example.hutaoappv1.ui.screens

private class BbsPublishItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
