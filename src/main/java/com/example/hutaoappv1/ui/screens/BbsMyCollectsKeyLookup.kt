/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.example.hutaoappv1.ui.screens

internal class BbsMyCollectsKeyLookup(
    private val key: (MinePostItem) -> Any?,
    private val items: List<MinePostItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
