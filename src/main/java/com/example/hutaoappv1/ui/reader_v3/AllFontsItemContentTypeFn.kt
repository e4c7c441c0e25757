/*
 * Maps a list index to its item's content type through items[index].
 */
package com.example.hutaoappv1.ui.reader_v3

private class AllFontsItemContentTypeFn(
    private val contentType: ((Any?) -> Any?),
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(p1: Int) = contentType(items[p1])
}
