/*
 * Orders chapter items by ascending articleSort.
 */
package com.example.hutaoappv1.ui.reader

// 按 articleSort 升序比较章节
internal class ChapterItemComparator<T> : Comparator<ArticleCache.ChapterItem> {

    override fun compare(o1: ArticleCache.ChapterItem, o2: ArticleCache.ChapterItem): Int {
        // compareValues sorts null before any non-null value.
        return compareValues(o1.articleSort, o2.articleSort)
    }

}
