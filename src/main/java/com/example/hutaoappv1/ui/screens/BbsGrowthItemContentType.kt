/*
 * Turns an item-based content-type function into the index-based form by first looking up
 * items[index].
 */
package com.example.hutaoappv1.ui.screens

internal class BbsGrowthItemContentType(
    private val contentType: (BbsAssetLogItem) -> Any?,
    private val items: List<BbsAssetLogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
