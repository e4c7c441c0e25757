/*
 * Orders chapter items by ascending articleSort, and items with equal articleSort compare as
 * equal.
 */
package com.example.hutaoappv1.ui.reader_v2

/**
 * 排序顺位比较器：articleSort大的在后面。
 */
    class ChapterSortComparator : Comparator<ArticleCache.ChapterItem> {
        override fun compare(a: ArticleCache.ChapterItem, b: ArticleCache.ChapterItem): Int =
            compareValues(a.articleSort, b.articleSort)
    }
