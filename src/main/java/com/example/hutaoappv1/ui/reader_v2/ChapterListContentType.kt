/*
 * Gives each chapter row index a content type, which is always null.
 */
package com.example.hutaoappv1.ui.reader_v2

internal class ChapterListContentType(private val items: List<ArticleCache.ChapterItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
