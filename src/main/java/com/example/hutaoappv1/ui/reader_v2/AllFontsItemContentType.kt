/*
 * Turns an index into the content type of the FontItem there.
 */
package com.example.hutaoappv1.ui.reader_v2

class AllFontsItemContentType(
    private val contentType: (FontItem) -> Any?,
    private val items: List<FontItem>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items.get(p1))
}
