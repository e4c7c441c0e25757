/*
 * Maps a list index to its item's key through items[index].
 */
package com.example.hutaoappv1.ui.reader_v3

private class AllFontsItemKeyFn(
    private val key: ((Any?) -> Any),
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(p1: Int) = key(items[p1])
}
