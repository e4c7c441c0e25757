/*
 * Turns the two-argument key function into a per-index lookup by fetching items[index] first.
 */
package com.example.hutaoappv1.ui.reader_v3

private class ChapterListKeyLambda(
    private val key: (Int, ArticleCache.ChapterItem) -> Any,
    private val items: List<ArticleCache.ChapterItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
