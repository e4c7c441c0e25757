/*
 * Maps a list index to the key built from the post at that index.
 */
package com.example.hutaoappv1.ui.screens

private class BbsUserPostsKeyLookup(
    private val key: (BbsUserPostItem) -> Any,
    private val items: List<BbsUserPostItem>
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])

}
