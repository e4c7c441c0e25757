/*
 * Adapts a per-item key function into an index-based key lookup over the post list.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsMyPostsItemKey(
    private val key: (MinePostItem) -> Any?,
    private val items: List<MinePostItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
