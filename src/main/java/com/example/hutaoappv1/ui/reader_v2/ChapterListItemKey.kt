/*
 * Builds a row's key by passing its index and chapter item to key.
 */
package com.example.hutaoappv1.ui.reader_v2

internal class ChapterListItemKey(
    private val key: (Int, ArticleCache.ChapterItem) -> Any,
    private val items: List<ArticleCache.ChapterItem>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
