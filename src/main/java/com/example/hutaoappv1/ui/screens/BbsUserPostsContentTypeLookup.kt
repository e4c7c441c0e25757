/*
 * Maps a list index to the content type of the post at that index.
 */
package com.example.hutaoappv1.ui.screens

private class BbsUserPostsContentTypeLookup(
    private val contentType: (BbsUserPostItem) -> Any?,
    private val items: List<BbsUserPostItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
