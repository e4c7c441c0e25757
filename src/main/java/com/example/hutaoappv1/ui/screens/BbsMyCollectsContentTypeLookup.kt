/*
 * Adapts a per-post content-type function to an index lookup by reading items[index]; an
 * out-of-range index throws.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsMyCollectsContentTypeLookup(
    private val contentType: (MinePostItem) -> Any?,
    private val items: List<MinePostItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
