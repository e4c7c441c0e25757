/*
 * Maps a list index to the contentType of that index's element.
 */
package com.example.hutaoappv1.ui.screens

private class BbsPublishItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
