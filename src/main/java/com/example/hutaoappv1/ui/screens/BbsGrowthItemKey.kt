/*
 * Index-based key lookup that passes items[index] to the item-based key function.
 */
package com.example.hutaoappv1.ui.screens

internal class BbsGrowthItemKey(
    private val key: (BbsAssetLogItem) -> Any?,
    private val items: List<BbsAssetLogItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
