/*
 * Turns an index into the key of the FontItem there.
 */
package com.example.hutaoappv1.ui.reader_v2

class AllFontsItemKey(
    private val key: (FontItem) -> Any?,
    private val items: List<FontItem>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = key(items.get(p1))
}
