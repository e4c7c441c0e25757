/*
 * Orders chapter items by ascending articleSort using compareValues, for use with sort or
 * sortedWith.
 */
package com.example.hutaoappv1.ui.reader_v3

class ChapterSortComparator : Comparator<ArticleCache.ChapterItem> {
    override fun compare(a: ArticleCache.ChapterItem, b: ArticleCache.ChapterItem): Int =
        compareValues(a.articleSort, b.articleSort)
}
