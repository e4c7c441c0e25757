/*
 * Adapts a per-item content-type function into an index-based lookup over a fixed post list.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsMyPostsContentType(
    private val contentType: (MinePostItem) -> Any?,
    private val items: List<MinePostItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
